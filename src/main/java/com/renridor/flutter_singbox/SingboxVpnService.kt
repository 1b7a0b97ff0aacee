/*
 * Runs the VPN as an Android foreground service that starts a tunnel from a JSON config in the
 * start intent and hands the lifecycle to a lazily built SingboxService. Status changes from that
 * service come back through handleStatusChange, which updates the shared connected flag, refreshes
 * the notification and, on STOPPED, stops the service and releases queued stop callbacks.
 * requestStop finds the live instance through the companion, queues a callback and asks the
 * service to stop, with a timeout as a fallback. As the platform interface, it builds the TUN
 * device and protects sockets, and passes the remaining calls to SingboxService.
 */
package com.renridor.flutter_singbox

import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log

import androidx.core.app.NotificationCompat

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * VpnService 实现 - 处理 VPN 隧道和系统集成
 *
 * 这个服务负责:
 * - 与 Android VpnService API 交互
 * - 建立和管理 TUN 接口
 * - 具有前台服务支持的通知处理
 * - libbox 和 Android 系统之间的平台接口
 * - VPN 生命周期管理 (启动/停止/重载)
 */
class SingboxVpnService : VpnService(), PlatformInterfaceWrapper {

    /**
     * Companion state is process-wide, so the manager layer can stop or query the VPN without
     * binding to the service.
     */
    companion object {
        // 通知频道名称随品牌而定（品牌名 + " VPN"）
        // 品牌名在首次使用时从 <meta-data android:name="com.renridor.flutter_singbox.BRAND_NAME"> 读取
        private const val NOTIFICATION_CHANNEL_ID = "anbo_vpn"
        /**
         * A single fixed id means each showNotification call replaces the same foreground
         * notification instead of adding a new one.
         */
        private const val NOTIFICATION_ID = 1
        private const val DEFAULT_BRAND_NAME = "Nimbus"
        const val META_BRAND_NAME = "com.renridor.flutter_singbox.BRAND_NAME"
        private const val TAG = "SingboxVpnService"
        /**
         * 10000 ms, so a stop caller waits at most ten seconds for STOPPED before its callback
         * runs anyway.
         */
        private const val STOP_TIMEOUT_MS = 10000L
        // 通过 Intent 传递完整的 sing-box JSON 配置
        const val EXTRA_CONFIG = "config"

        // 当前存活的服务实例，requestStop 直接操作它。
        @Volatile
        private var instance: SingboxVpnService? = null

        /**
         * 布尔复制，确保管理器层可以在不持有服务引用的情况下检查 VPN 是否运行。
         */
        @Volatile
        var isCurrentlyConnected: Boolean = false
            private set

        /**
         * 停止 VPN。服务进入 [SingboxStatus.STOPPED] 状态后
         * （或等待超时后）通过 `onStopped` 通知调用方。
         *
         * 如果此时没有存活的服务实例，直接调用 onStopped。
         */
        fun requestStop(onStopped: () -> Unit) {
            // The volatile field is read once, so a concurrent onDestroy that nulls it cannot
            // change the value between the null check and the stopVpn call.
            val svc = instance
            if (svc == null) {
                Log.i("SingboxLifecycle", "requestStop: 没有存活的服务实例,无需停止")
                onStopped()
                return
            }
            svc.stopVpn(onStopped)
        }

        /** The service's status listener (CallbackAdapter kind 1); answers Unit as an object. */
        @JvmStatic
        fun handleStatusChange(service: SingboxVpnService, payload: SingboxStatusPayload): Unit? {
            // 把状态转发到事件总线
            SingboxStatusBus.INSTANCE.notify(payload)

            // The flag is true only for STARTED, and every other status, STARTING included, sets
            // it back to false.
            isCurrentlyConnected = payload.status == SingboxStatus.STARTED
            when (payload.status) {
                SingboxStatus.STARTED -> service.showNotification("已连接")
                SingboxStatus.STARTING -> service.showNotification("正在连接")
                SingboxStatus.STOPPED -> {
                    // The service stops itself first, and then every requestStop caller waiting on
                    // this stop is released.
                    service.stopSelf()
                    // 唤醒所有通过 requestStop 等待停止的调用方。
                    service.flushStopWaiters(reason = "stopped")
                }
                else -> { /* 其他状态无需处理 */ }
            }
            return Unit
        }
    }

    /**
     * This is created on first access, so the call in onDestroy constructs it if no command or
     * platform call has touched it yet.
     */
    private val service by lazy { createService() }
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Guarded by synchronizing on the list itself, it is filled by stopVpn and drained only by
     * flushStopWaiters.
     */
    private val stopWaiters = mutableListOf<() -> Unit>()
    // 首次使用时从 meta-data 读取一次。
    private val brandName: String by lazy { readBrandName() }

    private fun createService(): SingboxService {
        // Every status callback from the core service is routed to the companion handler together
        // with this instance.
        return SingboxService(this, this) { payload -> handleStatusChange(this, payload) }
    }

    private fun readBrandName(): String {
        val appInfo = packageManager.getApplicationInfo(
            packageName,
            PackageManager.GET_META_DATA
        )
        // The default name is used when the application has no meta-data bundle or the key is
        // absent.
        return appInfo.metaData?.getString(META_BRAND_NAME) ?: DEFAULT_BRAND_NAME
    }

    override fun onBind(intent: Intent): IBinder? = super.onBind(intent)

    override fun onCreate() {
        super.onCreate()
        // The context is attached before anything reads AppContextHolder.notificationManager in
        // showNotification.
        AppContextHolder.attach(applicationContext)
        instance = this
        Log.i("SingboxLifecycle", "SingboxVpnService.onCreate")
    }

    override fun onDestroy() {
        Log.i("SingboxLifecycle", "SingboxVpnService.onDestroy")
        service.onDestroy()
        isCurrentlyConnected = false
        // The field is cleared only if it still points here, so a newer instance registered in its
        // own onCreate is not erased.
        if (instance === this) {
            instance = null
        }
        super.onDestroy()
    }

    override fun onRevoke() {
        runBlocking {
            withContext(Dispatchers.Main) {
                service.onRevoke()
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val config = intent?.getStringExtra(EXTRA_CONFIG)
        Log.i("SingboxLifecycle", "onStartCommand: startId=$startId hasConfig=${!config.isNullOrBlank()}")
        // A missing or blank config stops the service without starting anything, and
        // START_NOT_STICKY keeps the system from recreating it with a null intent.
        if (config.isNullOrBlank()) {
            Log.e(TAG, "onStartCommand: missing config extra")
            stopSelf()
            return START_NOT_STICKY
        }
        // The notification is posted before starting, so the service is in the foreground while
        // the core connects.
        showNotification("正在连接")
        service.start(config)
        return START_NOT_STICKY
    }

    private fun showNotification(title: String) {
        // The channel is created on every call, and recreating an existing id only updates its
        // user-visible name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = android.app.NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                "$brandName VPN",
                NotificationManager.IMPORTANCE_LOW
            )

            AppContextHolder.notificationManager.createNotificationChannel(channel)
        }

        val notification = NotificationCompat.Builder(
            this,
            NOTIFICATION_CHANNEL_ID
        )
            .setContentTitle(brandName)
            .setContentText(title)
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()

        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
        } else {
            0
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                NOTIFICATION_ID,
                notification,
                type,
            )
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    private fun stopVpn(onStopped: () -> Unit) {
        Log.i("SingboxLifecycle", "stopVpn: 当前状态=${service.currentStatus()}")
        // 在这里快速处理 STOPPED 状态。
        if (service.currentStatus() == SingboxStatus.STOPPED) {
            stopSelf()
            // The callback is posted so it always runs later on the main thread, just as it does
            // in flushStopWaiters.
            mainHandler.post { onStopped() }
            return
        }
        synchronized(stopWaiters) {
            stopWaiters.add(onStopped)
        }
        // 以防 STOPPED 状态永远不会到达，防止无限挂起。
        mainHandler.postDelayed({
            flushStopWaiters(reason = "timeout")
        }, STOP_TIMEOUT_MS)
        // Stopping happens only after the waiter is queued, so a quick STOPPED cannot flush the
        // queue before this callback is in it.
        service.stop()
    }

    /**
     * 在主线程运行所有待处理的停止回调，并清空队列。
     */
    private fun flushStopWaiters(reason: String) {
        val snapshot: List<() -> Unit>
        synchronized(stopWaiters) {
            // The copy and clear happen under the lock and the callbacks run outside it, so each
            // waiter runs once and a callback may call requestStop again without deadlock.
            snapshot = stopWaiters.toList()
            stopWaiters.clear()
        }
        if (snapshot.isEmpty()) return
        Log.i("SingboxLifecycle", "唤醒 ${snapshot.size} 个等待停止的调用方($reason)")
        mainHandler.post { snapshot.forEach { it() } }
    }

    // Android 特定的 PlatformInterface 方法（SingboxService 处理平台特定部分）
    override fun autoDetectControl(fd: Int) {
        // Protecting the socket keeps its traffic outside the tunnel, so the core's own
        // connections do not loop back into it.
        protect(fd)
    }

    override fun openTun(optionsJson: String): Int {
        // A non-null consent intent means the user has not granted VPN permission, and the call
        // fails before any builder is made.
        if (prepare(this) != null) {
            error("android: missing vpn permission")
        }

        // 从 JSON 字符串反序列化 TunOptions
        val options = TunOptionsDto.fromJson(optionsJson)

        val builder = Builder()
            .setSession(brandName)
            .setMtu(options.mtu)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setMetered(false)
        }

        for (inet4Address in options.inet4Address) {
            builder.addAddress(inet4Address.address, inet4Address.prefix)
        }

        for (inet6Address in options.inet6Address) {
            builder.addAddress(inet6Address.address, inet6Address.prefix)
        }

        if (options.autoRoute) {
            options.dnsServerAddress?.let { builder.addDnsServer(it) }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (options.inet4RouteAddress.isNotEmpty()) {
                    options.inet4RouteAddress.forEach { route ->
                        builder.addRoute(SingboxVpnServiceKt.toIpPrefix(route))
                    }
                } else if (options.inet4Address.isNotEmpty()) {
                    builder.addRoute("0.0.0.0", 0)
                }

                if (options.inet6RouteAddress.isNotEmpty()) {
                    options.inet6RouteAddress.forEach { route ->
                        builder.addRoute(SingboxVpnServiceKt.toIpPrefix(route))
                    }
                } else if (options.inet6Address.isNotEmpty()) {
                    builder.addRoute("::", 0)
                }

                options.inet4RouteExcludeAddress.forEach { route ->
                    builder.excludeRoute(SingboxVpnServiceKt.toIpPrefix(route))
                }

                options.inet6RouteExcludeAddress.forEach { route ->
                    builder.excludeRoute(SingboxVpnServiceKt.toIpPrefix(route))
                }
            } else {
                // Android < 13: 只支持范围路由（没有排除路由）
                options.inet4RouteRange.forEach { route ->
                    builder.addRoute(route.address, route.prefix)
                }
                // Older releases use only the range lists, and the exclude lists are ignored.
                options.inet6RouteRange.forEach { route ->
                    builder.addRoute(route.address, route.prefix)
                }
            }
        }


        // establish returns null when consent is missing or has been revoked, which is turned into
        // an error here.
        val pfd = builder.establish()
            ?: error("android: the application is not prepared or is revoked")

        // The descriptor is kept on the service object, and only its raw integer goes back to the
        // caller.
        service.fileDescriptor = pfd
        return pfd.fd
    }

    /**
     * This and the members below only forward to SingboxService.
     */
    override fun getSystemProxyStatus(): String = service.systemProxyStatus

    override fun setSystemProxyEnabled(isEnabled: Boolean) {
        service.setSystemProxyEnabled(isEnabled)
    }

    override fun sendNotification(notificationJson: String) {
        service.sendNotification(notificationJson)
    }

    override fun serviceReload() {
        service.serviceReload()
    }

    override fun serviceStop() {
        service.serviceStop()
    }

    override fun writeDebugMessage(message: String) {
        service.writeDebugMessage(message)
    }

}
