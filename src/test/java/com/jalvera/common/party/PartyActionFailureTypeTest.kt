/*
 * Converts every PartyActionFailureType to its id and back with get, naming the entry when a
 * duplicate or unmapped id breaks the round trip.
 */
package com.jalvera.common.party

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class PartyActionFailureTypeTest {

    @Test
    fun `every failure decodes back from its own id`() {
        for (failure in PartyActionFailureType.entries) {
            assertEquals(failure, PartyActionFailureType.get(failure.id), failure.name)
        }
    }
}
