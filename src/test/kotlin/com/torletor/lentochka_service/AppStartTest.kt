package com.torletor.lentochka_service

import android.net.Uri
import android.os.Build
import android.util.Base64
import com.torletor.lentochka_service.barcode_scanner.ScanType
import java.security.KeyPairGenerator
import java.security.Signature
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun startAttachesThePluginsAndAnswersOnTheirChannels() {
        val dart = Dart.launch()
        assertEquals("Android ${Build.VERSION.RELEASE}", dart.call("barcode_scanner", "getPlatformVersion")!!.value)
        assertEquals("camera", dart.call("barcode_scanner", "checkHardware")!!.value)
        assertEquals(false, dart.call("com.torletor.lentochka_service.thermal_printer.thermal_printer/method", "isConnected")!!.value)
        assertTrue(dart.call("yandex_sig_generator", "other")!!.notImplemented)
    }

    @Test
    fun checkHardwareNamesTheDeviceScanner() {
        assertEquals("eda51", Dart.launch(model = "EDA51").call("barcode_scanner", "checkHardware")!!.value)
    }

    @Test
    fun getSignatureGivesASignedRouteLink() {
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val pem = "-----BEGIN PRIVATE KEY-----\n" + Base64.encodeToString(keys.private.encoded, Base64.DEFAULT) + "-----END PRIVATE KEY-----\n"
        val dart = Dart.launch()
        val link = dart.call("yandex_sig_generator", "getSignature", arrayListOf(42, pem, arrayListOf(55.7, 37.6, 59.9, 30.3, 56.8, 60.6)))!!.value as String

        val unsigned = link.substringBefore("&signature=")
        assertEquals(
            "yandexnavi://build_route_on_map?lat_via_0=55.7&lon_via_0=37.6&lat_via_1=59.9&lon_via_1=30.3&lat_to=56.8&lon_to=60.6&client=42",
            unsigned,
        )
        val verifier = Signature.getInstance("SHA256withRSA").apply { initVerify(keys.public); update(unsigned.toByteArray()) }
        assertTrue(verifier.verify(Base64.decode(Uri.parse(link).getQueryParameter("signature"), Base64.DEFAULT)))

        assertEquals("error: Error calculating cipher data. SIC!", dart.call("yandex_sig_generator", "getSignature", arrayListOf(42, "no key", arrayListOf(1.0, 2.0)))!!.error)
        assertTrue(dart.call("yandex_sig_generator", "getSignature", arrayListOf(42, pem, arrayListOf(1.0)))!!.error!!.startsWith("error: Index 1"))
        assertTrue(dart.call("yandex_sig_generator", "getSignature", arrayListOf(42, pem, arrayListOf(1.0, 2.0)))!!.value.toString().contains("lat_to=1.0&lon_to=2.0&client=42"))
    }

    @Test
    fun scanTypesDecodeFromTheirListString() {
        assertEquals(listOf(ScanType.QR, ScanType.Barcode, ScanType.Marking), ScanType.decodeListFromString("[qr, barcode,marking]"))
        assertEquals(emptyList<ScanType>(), ScanType.decodeListFromString("[]"))
        assertEquals(emptyList<ScanType>(), ScanType.decodeListFromString(""))
        assertEquals("Unimplemented value [pdf]", runCatching { ScanType.decodeListFromString("[qr, pdf]") }.exceptionOrNull()!!.message)
    }
}
