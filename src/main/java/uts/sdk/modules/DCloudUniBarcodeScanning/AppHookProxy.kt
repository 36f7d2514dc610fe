/*
 * Registers an AndroidScannerImpl instance with the camera module when the application is created.
 */
package uts.sdk.modules.DCloudUniBarcodeScanning

import android.app.Application

import io.dcloud.uts.UTSAndroidHookProxy

import uts.sdk.modules.DCloudUniCamera.initAndroidScanner

open class AppHookProxy: UTSAndroidHookProxy {
    override fun onCreate(
        application: Application
    ) {
        // 提供扫描实现
        initAndroidScanner(AndroidScannerImpl())
    }
}
