/*
 * Each constant formats a machine number into the item name that MachineDataLoader matches against
 * item data. Most constants zero-pad to two digits, GEN_9_TM pads to three, and HM always adds a
 * single leading zero.
 */
package com.jalvera.common.data

enum class MachineType : MachineStringProvider {
    GEN_7_TM {
        override fun toMachineString(machineNumber: Int): String =
            "Gen7 TM${if (machineNumber < 10) "0$machineNumber" else machineNumber}"

        // Only GEN_7_TM overrides toString; the other constants print their enum name.
        override fun toString(): String = "Gen 7 TM"
    },
    GEN_8_TM {
        override fun toMachineString(machineNumber: Int): String =
            "TM${if (machineNumber < 10) "0$machineNumber" else machineNumber}"
    },
    GEN_8_TR {
        override fun toMachineString(machineNumber: Int): String =
            "TR${if (machineNumber < 10) "0$machineNumber" else machineNumber}"
    },
    HM {
        override fun toMachineString(machineNumber: Int): String =
            "HM0$machineNumber"
    },
    GEN_9_TM {
        override fun toMachineString(machineNumber: Int): String {
            // For example, 5 gives "005", 42 gives "042" and 171 stays "171".
            val formattedNumber = when {
                machineNumber < 10 -> "00$machineNumber"
                machineNumber >= 100 -> "$machineNumber"
                else -> "0$machineNumber"
            }
            return "Gen9 TM$formattedNumber"
        }
    };
}
