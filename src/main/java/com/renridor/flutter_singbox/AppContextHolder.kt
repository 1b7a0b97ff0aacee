/*
 * attach must run before any getter is read, or the lateinit context throws; each getter asks the
 * context again on every read and caches nothing.
 */
package com.renridor.flutter_singbox

import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.wifi.WifiManager

/**
 * 进程级的应用 Context，插件与 VPN 服务各自 attach，原生回调经由它取系统服务。
 */
object AppContextHolder {
    private lateinit var context: Context

    fun attach(context: Context) {
        // Keeps the application context when there is one, else the given context; a later attach
        // replaces the earlier one.
        this.context = context.applicationContext ?: context
    }

    val connectivity: ConnectivityManager
        get() = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    val packageManager: PackageManager
        get() = context.packageManager

    val wifiManager: WifiManager
        get() = context.getSystemService(Context.WIFI_SERVICE) as WifiManager

    val notificationManager: NotificationManager
        get() = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
}
