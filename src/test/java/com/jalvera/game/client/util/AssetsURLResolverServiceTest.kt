package com.jalvera.game.client.util

import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.atomic.AtomicReference
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test

class AssetsURLResolverServiceTest {

    /** The resolver's state, which decides whether queued network tasks keep waiting. */
    private fun stateOf(service: AssetsURLResolverService): String {
        val field = AssetsURLResolverService::class.java.getDeclaredField("state")
        field.isAccessible = true
        return (field.get(service) as AtomicReference<*>).get().toString()
    }

    @Test
    fun aServerThatAcceptsButNeverAnswersEndsResolutionAsFailed() {
        val loopback = InetAddress.getLoopbackAddress()
        ServerSocket(0, 1, loopback).use { silent ->
            val service = AssetsURLResolverService()
            service.setAndResolveOnSeparateThread(listOf("http://${loopback.hostAddress}:${silent.localPort}/"))
            // The probe's connection is taken and its HEAD request read by no one: no answer ever comes.
            silent.accept().use {
                val deadline = System.currentTimeMillis() + 30_000
                while (stateOf(service) == "RESOLVING" && System.currentTimeMillis() < deadline) {
                    Thread.sleep(100)
                }
                assertEquals("FAILED", stateOf(service))
            }
            service.dispose()
        }
    }
}
