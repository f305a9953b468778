package com.torletor.lentochka_service.barcode_scanner

/**
 * Action and extra names are matched as exact strings by the receiving side, so a typo fails
 * silently instead of at compile time.
 */
private const val ACTIVATE_SCANNER_ACTION = "com.android.server.scannerservice.m3onoff"
private const val ACTIVATE_SCANNER_EXTRA = "scanneronoff"
private const val STOP_SCAN_ACTION = "android.intent.action.M3SCANNER_BUTTON_UP"
private const val SCANNER_SETTINGS_ACTION = "com.android.server.scannerservice.settingchange"
private const val CHANGE_SETTING_NAME_EXTRA = "setting"
private const val READ_MODE_EXTRA = "read_mode_value"
private const val UPDATE_SCAN_PARAMETER_ACTION = "android.intent.action.SCANNER_PARAMETER"
private const val UPDATE_SCAN_PARAMETER_SYMBOLOGY_EXTRA = "symbology"
private const val UPDATE_SCAN_PARAMETER_SYMBOLOGY_VALUE_EXTRA = "value"
