package com.torletor.lentochka_service

import android.Manifest
import android.view.MotionEvent
import android.view.View
import androidx.camera.core.Camera
import androidx.camera.core.FocusMeteringAction
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.torletor.lentochka_service.barcode_scanner.ScannerView
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CameraScanTest {
    private lateinit var dart: Dart

    /** Shows the camera a code drawn by ZXing, dark on light unless [inverted]. */
    private fun showCamera(format: BarcodeFormat, text: String, inverted: Boolean = false) {
        val matrix = MultiFormatWriter().encode(text, format, 240, if (format == BarcodeFormat.EAN_13) 120 else 240)
        val picture = BufferedImage(matrix.width, matrix.height, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until matrix.width) for (y in 0 until matrix.height) {
            picture.setRGB(x, y, if (matrix[x, y] != inverted) 0 else 0xFFFFFF)
        }
        val file = File.createTempFile("camera", ".png").apply { deleteOnExit() }
        ImageIO.write(picture, "png", file)
        System.setProperty("camera.image", file.path)
    }

    private fun config(modes: String, stream: Boolean = false) = hashMapOf("scanModes" to modes, "streamScanActive" to stream)

    /** Calls the scanner channel; the reply is not waited for. */
    private fun send(method: String, arguments: Any? = null) = dart.call("barcode_scanner", method, arguments, timeoutMs = 0)

    private fun scanned(count: Int = 1) = dart.waitUntil(8000) { dart.calls("scannedData").size >= count }

    @Before
    fun grantCamera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        dart = Dart.launch()
    }

    @After
    fun dispose() {
        send("dispose")
        System.clearProperty("camera.image")
    }

    @Test
    fun singleModeSendsTheCodeOnce() {
        showCamera(BarcodeFormat.QR_CODE, "hello-qr")
        assertEquals(0L, send("initView", config("[qr]"))!!.value)
        assertEquals("running", dart.calls("scannerStatusChanged").single().arguments)
        assertTrue(scanned())
        dart.wait(1500)
        assertEquals("""{"data":"hello-qr","type":"QR"}""", dart.calls("scannedData").single().arguments)
    }

    @Test
    fun streamModeSendsEveryDetectionAfterAHoldOfASecond() {
        showCamera(BarcodeFormat.QR_CODE, "again")
        send("initView", config("[qr]", stream = true))
        assertTrue(scanned())
        dart.wait(2000)
        assertTrue(dart.calls("scannedData").size in 2..3)
    }

    @Test
    fun onlyTheRequestedModesDecode() {
        showCamera(BarcodeFormat.EAN_13, "4601234567893")
        send("initView", config("[barcode]"))
        assertTrue(scanned())
        assertEquals("""{"data":"4601234567893","type":"Barcode"}""", dart.calls("scannedData")[0].arguments)
        send("dispose")

        showCamera(BarcodeFormat.DATA_MATRIX, "marking-1")
        send("initView", config("[marking]"))
        assertTrue(scanned(2))
        assertEquals("""{"data":"marking-1","type":"Marking"}""", dart.calls("scannedData")[1].arguments)
        send("dispose")

        showCamera(BarcodeFormat.QR_CODE, "not-wanted")
        send("initView", config("[barcode]"))
        dart.wait(1500)
        assertEquals(2, dart.calls("scannedData").size)
        assertTrue(dart.calls("error").isEmpty())
    }

    @Test
    fun lightOnDarkCodeIsFoundByTheInvertedPass() {
        showCamera(BarcodeFormat.QR_CODE, "inverted", inverted = true)
        send("initView", config("[qr]"))
        assertTrue(scanned())
        assertEquals("""{"data":"inverted","type":"QR"}""", dart.calls("scannedData")[0].arguments)
    }

    @Test
    fun missingPermissionIsAskedForAndTheCameraStillStarts() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA)
        showCamera(BarcodeFormat.QR_CODE, "no-permission")
        send("initView", config("[qr]"))
        assertEquals(Manifest.permission.CAMERA, shadowOf(dart.activity).lastRequestedPermission.requestedPermissions.single())
        assertTrue(scanned())
    }

    @Test
    fun updateConfigAppliesTheNewModes() {
        showCamera(BarcodeFormat.QR_CODE, "after-update")
        send("initView", config("[barcode]"))
        dart.wait(500)
        assertTrue(dart.calls("scannedData").isEmpty())
        assertTrue(send("updateConfig", config("[pdf]"))!!.notImplemented)
        assertEquals(null, send("updateConfig", config("[qr]"))!!.value)
        assertTrue(scanned())
    }

    @Test
    fun disposeStopsTheCamera() {
        showCamera(BarcodeFormat.QR_CODE, "stop", inverted = true)
        send("initView", config("[qr]", stream = true))
        assertTrue(scanned())
        send("dispose")
        assertEquals("stopped", dart.calls("scannerStatusChanged").last().arguments)
        assertTrue(dart.activity.flutterEngine!!.renderer.entries.single().released)
        dart.wait(1500)
        val count = dart.calls("scannedData").size
        dart.wait(1000)
        assertEquals(count, dart.calls("scannedData").size)
    }

    @Test
    fun focusCameraNormalisesTheTapToTheView() {
        val view = View(dart.activity).apply { layout(0, 0, 1080, 1920) }
        val camera = Camera()
        ScannerView.focusCamera(view, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 540f, 960f, 0), camera)
        val action = camera.cameraControl.lastFocusMeteringAction!!
        assertEquals(0.5f, action.point.x)
        assertEquals(0.5f, action.point.y)
        assertEquals(FocusMeteringAction.FLAG_AF or FocusMeteringAction.FLAG_AE, action.flags)
    }
}
