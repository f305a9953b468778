/*
 * Writes the given bytes to the WLAN module as firmware through the printer control, then reports
 * the returned code to the same callback: zero counts as success, anything else as failure.
 */
package com.bixolon.labelprinter

internal class WlanFirmwareDownloadAction(private val printer : BixolonLabelPrinter, private val callback  : BixolonLabelPrinter.TransferFileCallback): (ByteArray) -> Int {
    override fun invoke(data: ByteArray): Int {
        val result = printer.printerControl.wlanModuleFirmwareDownload(data,callback)
        if(result == 0){
            callback.onSuccess()
        }else{
            callback.onFailed(result)
        }
        return result
    }
}
