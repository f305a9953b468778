/*
 * Serializable scan result holding the decoded text and its ScanType, sent to Flutter as JSON.
 */
package com.torletor.lentochka_service.barcode_scanner

import kotlinx.serialization.Serializable

@Serializable
data class ScannedData(val data: String, val type: ScanType)
