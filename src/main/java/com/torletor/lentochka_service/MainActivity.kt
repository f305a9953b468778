/*
 * Hosts the Flutter UI and adds three plugins to its engine: barcode scanning, thermal printing
 * and signature generation. Each is added after the superclass has configured the engine.
 */
package com.torletor.lentochka_service

import com.torletor.lentochka_service.barcode_scanner.BarcodeScannerPlugin
import com.torletor.lentochka_service.thermal_printer.thermal_printer.ThermalPrinterPlugin
import com.torletor.lentochka_service.yandex_sig_generator.YandexSigGeneratorPlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity: FlutterActivity() {
    override fun onResume() {
        super.onResume()
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // A new plugin instance is created for each engine, so each binds its own channels.
        flutterEngine.plugins.add(BarcodeScannerPlugin())
        flutterEngine.plugins.add(ThermalPrinterPlugin())
        flutterEngine.plugins.add(YandexSigGeneratorPlugin())
    }

}
