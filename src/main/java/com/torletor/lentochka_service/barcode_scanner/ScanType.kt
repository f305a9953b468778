/*
 * Names the three scan categories that the scanners report and filter on, and parses them from
 * lowercase text.
 */
package com.torletor.lentochka_service.barcode_scanner

import kotlinx.serialization.Serializable

@Serializable
enum class ScanType{
    Barcode,
    Marking,
    QR;

    companion object {
        fun decodeFromString(string: String): ScanType {
            return when(string) {
                "barcode" -> Barcode
                "marking" -> Marking
                "qr" -> QR

                else -> throw Exception("Unimplemented value [$string]")
            }
        }

        /**
         * Strips brackets, splits on commas and trims each item, so "[barcode, qr]" gives
         * [Barcode, QR] and "[]" gives an empty list. An unknown item throws from
         * decodeFromString.
         */
        fun decodeListFromString(string: String): List<ScanType> {
            return string
                .replace("[\\[\\]]".toRegex(), "")
                .takeIf { it.isNotEmpty() }
                ?.split(",")
                ?.map { decodeFromString(it.trim()) }
                ?: emptyList()
        }
    }
}
