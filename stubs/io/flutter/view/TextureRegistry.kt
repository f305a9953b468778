/* Stand-in for Flutter's TextureRegistry: textures the engine would draw, here plain SurfaceTextures. */
package io.flutter.view

import android.graphics.SurfaceTexture

class TextureRegistry {
    /** Every texture made, released or not. */
    val entries = mutableListOf<SurfaceTextureEntry>()

    class SurfaceTextureEntry(private val id: Long) {
        private val texture = SurfaceTexture(0)
        var released = false
            private set

        fun id(): Long = id
        fun surfaceTexture(): SurfaceTexture = texture
        fun release() {
            texture.release()
            released = true
        }
    }

    fun createSurfaceTexture() = SurfaceTextureEntry(entries.size.toLong()).also { entries.add(it) }
}
