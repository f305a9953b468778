/* Stand-in for Datalogic's ErrorManager (the scanner is a device); the stand-in's calls never fail. */
package com.datalogic.device

object ErrorManager {
    @JvmStatic
    fun enableExceptions(enable: Boolean) {}
}
