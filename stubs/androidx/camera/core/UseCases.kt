/*
 * Stand-in for CameraX's use cases: a preview that asks its surface provider for a surface, and an
 * image analysis that hands frames to its analyzer on the executor it was given.
 */
package androidx.camera.core

import android.media.Image
import android.util.Size
import android.view.Surface
import java.util.concurrent.Executor

annotation class ExperimentalGetImage

abstract class UseCase

class Preview private constructor() : UseCase() {
    internal var surfaceProvider: SurfaceProvider? = null

    fun interface SurfaceProvider {
        fun onSurfaceRequested(request: SurfaceRequest)
    }

    fun setSurfaceProvider(provider: SurfaceProvider) {
        surfaceProvider = provider
    }

    class Builder {
        fun build() = Preview()
    }
}

/** A preview's request for a surface of the camera's resolution; the stand-in draws no preview into it. */
class SurfaceRequest(val resolution: Size) {
    fun provideSurface(surface: Surface, executor: Executor, resultListener: (Surface) -> Unit) {}
}

class ImageAnalysis private constructor() : UseCase() {
    internal var executor: Executor? = null
    internal var analyzer: Analyzer? = null

    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.executor = executor
        this.analyzer = analyzer
    }

    class Builder {
        fun setBackpressureStrategy(strategy: Int) = this
        fun setOutputImageFormat(format: Int) = this
        fun build() = ImageAnalysis()
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
        const val OUTPUT_IMAGE_FORMAT_YUV_420_888 = 1
    }
}

class ImageInfo(val rotationDegrees: Int)

/** One analysis frame; [onClose] runs once, on the first close(). */
class ImageProxy(val image: Image?, private val onClose: () -> Unit) : AutoCloseable {
    val imageInfo = ImageInfo(0)
    private var closed = false

    @Synchronized
    override fun close() {
        if (!closed) {
            closed = true
            image?.close()
            onClose()
        }
    }
}
