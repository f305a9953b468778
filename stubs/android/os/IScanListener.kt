/* Stand-in for iData's scan listener (the scanner is a device): a read with its symbology type. */
package android.os

fun interface IScanListener {
    fun onScanResults(sData: String, symType: Int, iSData_size: Int, iPlatform: Int, vData: ByteArray)
}
