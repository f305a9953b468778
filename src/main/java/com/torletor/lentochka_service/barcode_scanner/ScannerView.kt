/*
 * Runs a CameraX back-camera session for a Flutter barcode scanner. Preview frames are drawn into
 * a SurfaceTexture supplied by Flutter, and analysis frames are fed to MlKitCodeAnalyzer. init
 * asks for the camera permission when it is missing, then start gets the ProcessCameraProvider
 * asynchronously and, on the main thread, binds the preview and analysis use cases to the
 * activity's lifecycle. Detections are handled on the single analysis thread and posted to the
 * main thread as "scannedData" JSON calls on the MethodChannel, while the analyzer's error
 * callback becomes an "error" call. The provider, the camera and the onDetected flag are shared
 * across the object, so start resets the flag and dispose unbinds everything held by the stored
 * provider.
 */
package com.torletor.lentochka_service.barcode_scanner

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.SurfaceTexture
import android.util.Log
import android.util.Size
import android.view.MotionEvent
import android.view.Surface
import android.view.View

import androidx.camera.core.Camera
import androidx.camera.core.CameraInfoUnavailableException
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.core.SurfaceOrientedMeteringPointFactory
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner

import io.flutter.plugin.common.MethodChannel

import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import kotlinx.serialization.json.Json

object ScannerView {

    private const val CAMERA_PERMISSION_REQUEST_CODE = 1001

    /**
     * Becomes true once single-scan mode has handled a code. barcodeListener reads and writes it
     * under the object's lock, and start resets it.
     */
    private var onDetected = false
    /**
     * A single background thread shared by every session, so analysis frames are processed one at
     * a time and in order.
     */
    private val analysisExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Kept so dispose can unbind the use cases. It stays null until the first provider future
     * completes.
     */
    private var processCameraProvider: ProcessCameraProvider? = null
    private var camera: Camera? = null
    fun dispose(activity: Activity){
        try {
            // The ?. call does nothing when start has never received a provider.
            processCameraProvider?.unbindAll()
        } catch (e: Throwable) {
            Log.d("ERROR","dispose camera error", e)
        }
    }
    fun init(
        activity: Activity,
        scanModes: Set<ScanType>,
        surface: SurfaceTexture,
        channel: MethodChannel,
        streamScanActive: Boolean,
    ) {
        if (!checkCameraPermission(activity)) {
            requestCameraPermission(activity)
        }

        start(activity, scanModes, streamScanActive, surface, channel, analysisExecutor)
    }

    fun focusCamera(view: View, motionEvent: MotionEvent, camera: Camera) {
        // Points are normalized against the view's size, so a tap at (540, 960) on a 1080x1920
        // view becomes the centre point (0.5, 0.5).
        val factory = SurfaceOrientedMeteringPointFactory(view.width.toFloat(), view.height.toFloat())

        val point = factory.createPoint(motionEvent.x, motionEvent.y)
        try {

            val action = FocusMeteringAction.Builder(
                point,
                FocusMeteringAction.FLAG_AF or FocusMeteringAction.FLAG_AE
            )
                .disableAutoCancel()
                .build()
            camera.cameraControl.startFocusAndMetering(action)
        } catch (e: CameraInfoUnavailableException) {
            Log.d("ERROR", "cannot access camera", e)
        }
    }

    private fun requestCameraPermission(activity: Activity) {
        ActivityCompat.requestPermissions(
            activity, arrayOf(Manifest.permission.CAMERA),
            CAMERA_PERMISSION_REQUEST_CODE
        )
    }

    private fun checkCameraPermission(activity: Activity): Boolean {
        return ContextCompat.checkSelfPermission(
            activity,
            Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED
    }


    private fun start(
        context: Activity,
        scanModes: Set<ScanType>,
        streamScanActive: Boolean,
        surfaceTexture: SurfaceTexture,
        channel: MethodChannel,
        analysisExecutor: Executor
    ) {

        // Clearing the flag lets a restarted single-scan session report one more code.
        onDetected = false

        val mainThreadExecutor = ContextCompat.getMainExecutor(context.baseContext)
        // The provider arrives asynchronously, so all binding happens in the listener, which runs
        // on the main executor.
        val cameraProviderFuture = ProcessCameraProvider.getInstance(context)

        cameraProviderFuture.addListener(
            {

                val cameraProvider: ProcessCameraProvider = cameraProviderFuture.get()
                processCameraProvider = cameraProvider
                val preview = Preview.Builder().build()
                val cameraSelector: CameraSelector = CameraSelector.DEFAULT_BACK_CAMERA
                preview.setSurfaceProvider { request ->
                    val resolution: Size = request.resolution
                    // Sizes the texture's buffers to the resolution CameraX asks for before
                    // wrapping the texture in a Surface.
                    surfaceTexture.setDefaultBufferSize(resolution.width, resolution.height)
                    val surface = Surface(surfaceTexture)
                    request.provideSurface(
                        surface,
                        mainThreadExecutor
                    ) { surface.release() }
                }


                val imageAnalysis = ImageAnalysis.Builder()
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_YUV_420_888)
                    .build()

                imageAnalysis.setAnalyzer(
                    analysisExecutor, MlKitCodeAnalyzer(
                        scanModes,
                        barcodeListener(streamScanActive, channel, mainThreadExecutor),
                        errorListener(channel)
                    )
                )

                try {
                    // Removes the use cases bound by an earlier start, because the provider is
                    // process-wide and would otherwise keep them alongside the new ones.
                    cameraProvider.unbindAll()
                    camera = cameraProvider.bindToLifecycle(
                        context as LifecycleOwner,
                        cameraSelector,
                        preview,
                        imageAnalysis
                    )
                } catch (ex: Exception) {
                    Log.e("PreviewUseCase", "Binding failed! :(", ex)
                }

            }, ContextCompat.getMainExecutor(context)
        )
    }

    // In single-scan mode only the first detection is sent to Flutter
    private fun barcodeListener(
        streamScanActive: Boolean,
        channel: MethodChannel,
        mainThreadExecutor: Executor
    ): (ScannedData) -> Unit = { scannedData ->
        synchronized(this@ScannerView) {
            // Stream mode forwards every detection. invokeMethod runs through the main executor
            // because MethodChannel calls belong on the platform thread.
            if (streamScanActive) {
                mainThreadExecutor.execute {
                    channel.invokeMethod(
                        "scannedData", Json.encodeToString(
                            ScannedData.serializer(), scannedData
                        )
                    )
                }
            } else {
                if (onDetected.not()) {
                    mainThreadExecutor.execute {
                        channel.invokeMethod(
                            "scannedData", Json.encodeToString(
                                ScannedData.serializer(), scannedData
                            )
                        )
                    }
                }
                // The first detection posts its data and sets the flag, so a second detection
                // finds it true and sends nothing until start clears it.
                onDetected = true
            }
        }
    }

    /**
     * The argument is always the fixed string "error", so Flutter gets no detail about the
     * failure.
     */
    private fun errorListener(channel: MethodChannel): () -> Unit = {
        channel.invokeMethod("error", "error")
    }
}
