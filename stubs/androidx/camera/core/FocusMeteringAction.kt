/* Stand-in for CameraX's focus and metering: points normalised to the view, an action with its flags. */
package androidx.camera.core

class MeteringPoint(val x: Float, val y: Float)

class SurfaceOrientedMeteringPointFactory(private val width: Float, private val height: Float) {
    fun createPoint(x: Float, y: Float) = MeteringPoint(x / width, y / height)
}

class FocusMeteringAction private constructor(
    val point: MeteringPoint,
    val flags: Int,
    val isAutoCancelEnabled: Boolean,
) {
    class Builder(private val point: MeteringPoint, private val flags: Int) {
        private var autoCancel = true

        fun disableAutoCancel() = apply { autoCancel = false }
        fun build() = FocusMeteringAction(point, flags, autoCancel)
    }

    companion object {
        const val FLAG_AF = 1
        const val FLAG_AE = 2
    }
}
