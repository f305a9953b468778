/*
 * Parses WLAN settings from the given bytes through the printer control into the shared reference,
 * returning 0 when a value came back and -1 on null.
 */
package com.bixolon.labelprinter

import com.bixolon.commonlib.setting.wlan.WlanInfo
import kotlin.jvm.internal.Ref

internal class WlanInfoFileReader(private val wlanInfo : Ref.ObjectRef<WlanInfo>,private val printer : BixolonLabelPrinter): (ByteArray) -> Int {
    override fun invoke(data: ByteArray): Int {
        wlanInfo.element = printer.printerControl.getWlanInfo(data)
        return if(wlanInfo.element == null) {
            -1
        }else{
            0
        }
    }

}
