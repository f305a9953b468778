package com.torletor.lentochka_service

import io.flutter.embedding.android.FlutterActivity

class MainActivity: FlutterActivity() {
    /**
     * Adds nothing beyond FlutterActivity's own resume handling.
     */
    override fun onResume() {
        super.onResume()
    }



}
