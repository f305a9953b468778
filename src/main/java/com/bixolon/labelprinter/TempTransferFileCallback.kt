/*
 * Sends file transfer progress to the printer's UI handler as message 110. arg1 marks the state:
 * -2 while sending, 0 on success, and -1 on failure, with the error code in arg2.
 */
package com.bixolon.labelprinter

internal class TempTransferFileCallback(private val printer :BixolonLabelPrinter): BixolonLabelPrinter.TransferFileCallback {

    override fun onSending(sentSize: Int, totalSize: Int) {
        val msg = printer.uiHandler.obtainMessage(110)
        msg.arg1= -2
        // Whole percent of sentSize over totalSize, e.g. 512 of 2048 gives 25.
        msg.arg2= (((sentSize.toFloat()/totalSize.toFloat()) * 100).toInt())
        // Text form of the progress, e.g. "512/2048".
        msg.obj = "$sentSize/$totalSize"
        msg.sendToTarget()
    }

    override fun onSuccess() {
        val msg = printer.uiHandler.obtainMessage(110)
        msg.arg1 = 0
        msg.sendToTarget()
    }

    override fun onFailed(errorCode: Int) {
        val msg = printer.uiHandler.obtainMessage(110)
        msg.arg1 = -1
        msg.arg2 = errorCode
        msg.sendToTarget()
    }
}
