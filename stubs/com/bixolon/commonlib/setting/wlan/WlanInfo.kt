/* Stand-in for Bixolon's WlanInfo (the printer is a device): the WLAN settings file's bytes. */
package com.bixolon.commonlib.setting.wlan

class WlanInfo(val data: ByteArray)
