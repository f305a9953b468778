/*
 * Stand-in for CameraX's ProcessCameraProvider (the camera is a device). getInstance gives a completed
 * future. bindToLifecycle asks the preview for a surface and feeds the analyzer, on its executor,
 * YUV_420_888 frames of the picture named by the system property camera.image (PNG or JPEG), each
 * frame after the previous one's close(), until unbindAll. Without the property no frame comes.
 */
package androidx.camera.lifecycle

import android.content.Context
import android.util.Size
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.SurfaceRequest
import androidx.camera.core.UseCase
import androidx.camera.core.YuvFrame
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO

class ProcessCameraProvider private constructor() {
    /** Bumped by unbindAll, so frames of an earlier binding stop. */
    @Volatile private var binding = 0

    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase): Camera {
        val picture = System.getProperty("camera.image")?.let { ImageIO.read(File(it)) }
        val size = Size(picture?.width ?: 640, picture?.height ?: 480)
        useCases.filterIsInstance<Preview>().forEach { it.surfaceProvider?.onSurfaceRequested(SurfaceRequest(size)) }
        val analysis = useCases.filterIsInstance<ImageAnalysis>().firstOrNull()
        if (picture != null && analysis?.analyzer != null) {
            val frame = YuvFrame.planesOf(picture)
            val current = binding
            fun nextFrame() {
                if (binding != current) return
                analysis.executor!!.execute {
                    analysis.analyzer!!.analyze(ImageProxy(YuvFrame(frame, picture.width, picture.height)) {
                        timer.schedule(Runnable { nextFrame() }, FRAME_INTERVAL_MS, TimeUnit.MILLISECONDS)
                    })
                }
            }
            nextFrame()
        }
        return Camera()
    }

    fun unbindAll() {
        binding++
    }

    companion object {
        private const val FRAME_INTERVAL_MS = 30L
        private val instance = ProcessCameraProvider()
        private val timer = Executors.newSingleThreadScheduledExecutor { Thread(it).apply { isDaemon = true } }

        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> = Futures.immediateFuture(instance)
    }
}
