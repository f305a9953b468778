/*
 * Stand-in for CameraX's camera (a device): the control keeps the last focus and metering action
 * it was given.
 */
package androidx.camera.core

class Camera {
    val cameraControl = CameraControl()
}

class CameraControl {
    var lastFocusMeteringAction: FocusMeteringAction? = null
        private set

    fun startFocusAndMetering(action: FocusMeteringAction) {
        lastFocusMeteringAction = action
    }
}

class CameraInfoUnavailableException(message: String) : Exception(message)

class CameraSelector private constructor() {
    companion object {
        @JvmField
        val DEFAULT_BACK_CAMERA = CameraSelector()
    }
}
