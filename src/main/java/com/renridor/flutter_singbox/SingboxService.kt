/*
 * Drives libbox through a fixed native start-up sequence on an IO coroutine scope and reports
 * every state change, plus per-second traffic figures while running, through the status callback.
 * start moves STOPPED to STARTING, opens a fresh log file and launches a coroutine that registers
 * callbacks, runs setup, newServer and startServer, starts the default network monitor and hands
 * the config to startOrReloadService. stop moves to STOPPING, waits for that start coroutine and
 * the stats ticker, then stopInternal releases the tun descriptor, monitor, native handles,
 * callbacks and log file. The shared status field gates both entry points, and serverStarted tells
 * cleanup whether native handles exist.
 */
package com.renridor.flutter_singbox

import android.app.Service
import android.content.Context
import android.net.TrafficStats
import android.os.ParcelFileDescriptor
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter

/**
 * libbox 编排层：把 "setup → newServer → startServer → startOrReloadService"
 * 的完整生命周期收口在一处，外部只需调 [start] / [stop]
 * 并监听 [onStatusChanged]。
 */
class SingboxService(
    private val hostService: Service,
    private val callbacks: SingboxNativeCallbacks,
    private val onStatusChanged: (SingboxStatusPayload) -> Unit,
) {
    /**
     * SupervisorJob keeps a failure in one launched coroutine (start, stop or ticker) from
     * cancelling the others; IO suits the blocking native calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Volatile because it is written inside IO coroutines and read by start, stop and isRunning on
     * whatever thread calls them.
     */
    @Volatile
    private var status: SingboxStatus = SingboxStatus.STOPPED

    /** 启动协程：stop 等它结束后才清理。 */
    private var startJob: Job? = null

    fun currentStatus(): SingboxStatus = status

    /** VPN tun 句柄，stopInternal 时关闭。 */
    var fileDescriptor: ParcelFileDescriptor? = null

    /** 流量统计协程：仅 STARTED 状态下运行。 */
    private var statsJob: Job? = null
    /**
     * Wall-clock start of the ticker; each payload's duration is measured from here, not from the
     * start call.
     */
    private var connectStartMs: Long = 0L

    /** sing-box 日志文件（logs/sing-box.log）的写入端，每次启动时覆盖。 */
    private var logWriter: OutputStreamWriter? = null

    /**
     * newServer() 成功后置为 true。
     *
     * 用途：`stopInternal` 只对已创建过的 server 调 closeService / close。
     */
    private var serverStarted: Boolean = false

    /** 系统代理在这里不可用，恒返回不可用状态。 */
    val systemProxyStatus: String
        get() = "{\"Available\":false,\"Enabled\":false}"

    /**
     * Only STARTED counts, so STARTING and STOPPING both report false.
     */
    val isRunning: Boolean
        get() = status == SingboxStatus.STARTED

    /**
     * 启动 sing-box。
     */
    fun start(configContent: String) {
        // 看看这份配置把流量导向哪个节点（跳过 direct 出站），仅用于日志诊断。
        val outboundServer = outboundServerOf(configContent)
        // 只有 STOPPED 状态才允许启动，其它状态下记录日志并忽略本次调用。
        when (status) {
            SingboxStatus.STOPPED -> { /* ok */ }
            else -> {
                // A second start while STARTING, STARTED or STOPPING does not reload the config;
                // the caller has to wait for STOPPED and call start again.
                Log.w(LIFECYCLE_TAG, "start 被忽略: 当前状态=$status,新配置 server=$outboundServer 未生效")
                return
            }
        }
        Log.i(LIFECYCLE_TAG, "start: server=$outboundServer")
        // Status becomes STARTING before the coroutine launches, so an immediate repeat call is
        // already rejected by the check above.
        setStatus(SingboxStatus.STARTING)
        openLogFile()

        startJob = scope.launch {
            try {
                NativeBridge.INSTANCE.registerCallbacks(callbacks)
                throwIfError(NativeBridge.INSTANCE.setup(setupOptionsJson()), "setup")
                throwIfError(NativeBridge.INSTANCE.newServer(), "newServer")
                // Set right after newServer so that a failure in startServer or later still makes
                // stopInternal close the native handles.
                serverStarted = true
                throwIfError(NativeBridge.INSTANCE.startServer(), "startServer")

                // 先启动默认网络监听，再把配置交给 startOrReloadService。
                DefaultNetworkMonitor.INSTANCE.start()
                throwIfError(NativeBridge.INSTANCE.startOrReloadService(configContent), "startOrReloadService")
                // A stop() that came during these steps cleans up once this coroutine ends.
                if (status == SingboxStatus.STOPPING) return@launch
                setStatus(SingboxStatus.STARTED)
                startStatsTicker()
            } catch (e: Exception) {
                // Any non-null native error arrives here via throwIfError, and its message, such
                // as "singbox setup failed: ...", becomes the STOPPED payload's message.
                Log.e(TAG, "start failed", e)
                // serverStarted 为 true 时，stopInternal 会调
                // closeService + close 清掉 native 侧的 server/service 句柄
                stopInternal() // 已包含 closeService + close
                setStatus(SingboxStatus.STOPPED, e.message)
            }
        }
    }

    fun stop() {
        when (status) {
            SingboxStatus.STOPPED, SingboxStatus.STOPPING -> {
                Log.i(LIFECYCLE_TAG, "stop 忽略: 已是 $status")
                return
            }
            else -> Unit
        }
        Log.i(LIFECYCLE_TAG, "stop: 当前状态=$status")
        setStatus(SingboxStatus.STOPPING)
        // Captured before launching so the stop coroutine waits for the start job that existed
        // when stop was called.
        val starting = startJob
        scope.launch {
            // A start still in its native steps ends first, so cleanup never runs beside it.
            starting?.join()
            // The ticker ends before cleanup, so no STARTED payload follows STOPPED.
            statsJob?.cancelAndJoin()
            stopInternal()
            setStatus(SingboxStatus.STOPPED)
            Log.i(LIFECYCLE_TAG, "stop 完成")
        }
    }

    fun onRevoke() {
        stop()
    }

    /**
     * Runs cleanup on the calling thread without changing status and without waiting for running
     * coroutines.
     */
    fun onDestroy() {
        // 最后一道安全网：同步清理所有资源。
        stopInternal()
    }

    fun sendNotification(notificationJson: String) {
    }

    fun serviceReload() {
    }

    fun serviceStop() {
        stop()
    }

    /** 不支持系统代理，空实现。 */
    fun setSystemProxyEnabled(enable: Boolean) {
    }

    /**
     * Each close step is wrapped in runCatching so one failure does not skip the rest; a second
     * call finds no descriptor and serverStarted false, so it skips those steps.
     */
    private fun stopInternal() {
        Log.i(LIFECYCLE_TAG, "stopInternal 开始(serverStarted=$serverStarted)")
        // Cancel without waiting; the stop path has already joined the ticker, while the failure
        // and onDestroy paths only need it to stop.
        statsJob?.cancel()
        statsJob = null

        fileDescriptor?.let {
            runCatching { it.close() }
            fileDescriptor = null
        }

        DefaultNetworkMonitor.INSTANCE.stop()
        // 只有 newServer() 成功过才需要释放 native 侧资源。
        if (serverStarted) {
            // 1) closeService() 先释放由 startOrReloadService 创建的 service
            // 2) close() 再释放 server 句柄
            runCatching { NativeBridge.INSTANCE.closeService() }
            runCatching { NativeBridge.INSTANCE.close() }
            // Reset so a later onDestroy after stop does not close the native handles a second
            // time.
            serverStarted = false
        }
        NativeBridge.INSTANCE.unregisterCallbacks()
        closeLogFile()
        Log.i(LIFECYCLE_TAG, "stopInternal 结束")
    }

    private fun startStatsTicker() {
        // 按本应用 UID 统计收发字节数。
        connectStartMs = System.currentTimeMillis()
        // Baselines are read before the first delay, so the first tick reports bytes moved during
        // the first interval.
        var lastTx = TrafficStats.getUidTxBytes(android.os.Process.myUid())
        var lastRx = TrafficStats.getUidRxBytes(android.os.Process.myUid())
        statsJob = scope.launch {
            // 首次统计前先等满一个周期。
            delay(STATS_INTERVAL_MS)

            while (true) {
                val txNow = TrafficStats.getUidTxBytes(android.os.Process.myUid())
                val rxNow = TrafficStats.getUidRxBytes(android.os.Process.myUid())
                // Speed is the byte delta scaled to one second: with a 1000 ms interval, 2048 new
                // bytes give 2048 B/s; a counter that goes down yields 0 instead of a negative
                // speed.
                val uploadSpeed = ((txNow - lastTx) * 1000L / STATS_INTERVAL_MS).coerceAtLeast(0L)
                val downloadSpeed = ((rxNow - lastRx) * 1000L / STATS_INTERVAL_MS).coerceAtLeast(0L)
                lastTx = txNow
                lastRx = rxNow

                onStatusChanged(
                    SingboxStatusPayload(
                        status = SingboxStatus.STARTED,
                        duration = formatDuration(System.currentTimeMillis() - connectStartMs),
                        uploadSpeed = uploadSpeed,
                        downloadSpeed = downloadSpeed,
                    ),
                )
                delay(STATS_INTERVAL_MS)
            }
        }
    }

    /**
     * Integer division drops milliseconds: 3725000 ms is 3725 s, which gives "01:02:05"; hours do
     * not wrap, so 100 hours prints "100:00:00".
     */
    internal fun formatDuration(mills: Long): String {
        val total = mills / 1000
        val h = total / 3600
        val m = (total % 3600) / 60
        val s = total % 60
        return "%02d:%02d:%02d".format(h, m, s)
    }

    /**
     * Called on the caller's thread before the start coroutine launches, so messages written
     * during native setup can reach the file.
     */
    private fun openLogFile() {
        try {
            val path = logFilePath(hostService)
            val file = File(path)
            file.parentFile?.mkdirs()
            // append=false：每次启动清空旧日志。
            logWriter = OutputStreamWriter(FileOutputStream(file, false))
        } catch (e: Exception) {
            // 日志文件打不开不是致命错误，降级为只走 Android Log 即可
            Log.w(TAG, "Failed to open sing-box log file", e)
            logWriter = null
        }
    }

    private fun closeLogFile() {
        runCatching { logWriter?.flush() }
        runCatching { logWriter?.close() }
        logWriter = null
    }

    /**
     * The field is written before the callback runs, and the callback runs on the caller's thread;
     * every transition carries default duration and zero speeds.
     */
    private fun setStatus(status: SingboxStatus, message: String? = null) {
        this.status = status
        onStatusChanged(SingboxStatusPayload(status = status, message = message))
    }

    /**
     * 从 sing-box JSON 配置里提取**第一个非 direct 类型 outbound**的 server，
     * 用于日志诊断。
     * 没有 server 字段时返回空串，解析失败返回 `?`，不影响主流程。
     */
    private fun outboundServerOf(json: String): String = runCatching {
        // A missing outbounds array throws and yields "?"; with a direct outbound followed by one
        // of another type whose server is "a", the result is "a"; if all are direct, the result is
        // empty.
        val outbounds = JSONObject(json).getJSONArray("outbounds")
        (0 until outbounds.length())
            .map { outbounds.getJSONObject(it) }
            .firstOrNull { it.optString("type") != "direct" }
            ?.optString("server")
            ?: ""
    }.getOrElse { "?" }

    /**
     * 组装 libbox Setup 的 SetupOptions JSON。
     *
     * - base_path / working_path：指向应用私有 files 目录。
     * - temp_path：指向应用 cache 目录。
     */
    private fun setupOptionsJson(): String {
        // The app's files directory serves as both base and working path, so logs and geo rules
        // below share the same root.
        val base = hostService.filesDir.absolutePath
        return JSONObject().apply {
            put("base_path", base)
            put("working_path", base)
            put("temp_path", hostService.cacheDir.absolutePath)
            put("fix_android_stack", true)
            put("command_server_listen_port", 0)
            put("command_server_secret", "")
            put("log_max_lines", 300)
            put("debug", true)
        }.toString()
    }

    /**
     * Null means success; any other value becomes an exception that start's catch block turns into
     * cleanup and a STOPPED payload.
     */
    private fun throwIfError(error: String?, stage: String) {
        if (error != null) {
            throw IllegalStateException("singbox $stage failed: $error")
        }
    }

    /**
     * Flushes after every message so the file stays current; before start or after stop the writer
     * is null and only Logcat gets the message.
     */
    fun writeDebugMessage(message: String) {
        // 同时写 Android Log 和内部日志文件。
        Log.d("sing-box", message)
        try {
            logWriter?.apply {
                write(message)
                // Adds a line break only when the message lacks one, so each message ends on its
                // own line.
                if (!message.endsWith("\n")) write("\n")
                flush()
            }
        } catch (_: Exception) {
        }
    }

    companion object {
        private const val TAG = "SingboxService"
        const val LIFECYCLE_TAG = "SingboxLifecycle"

        private const val STATS_INTERVAL_MS = 1000L
        /** sing-box rule-set 文件的存放子目录（位于 files 目录下）。 */
        private const val GEO_RULES_RELATIVE_PATH = "geo-rules"
        /**
         * In the companion object so callers can find the log without an instance: the path is the
         * logs/sing-box.log file under filesDir.
         */
        fun logFilePath(context: Context): String =
            File(context.filesDir, LOG_FILE_RELATIVE_PATH).absolutePath

        /**
         * Creates the directory on every call, so the returned path exists when the call returns,
         * unless mkdirs fails.
         */
        fun geoRulesDirectory(context: Context): String =
            File(context.filesDir, GEO_RULES_RELATIVE_PATH)
                .apply { mkdirs() }
                .absolutePath

        private const val LOG_FILE_RELATIVE_PATH = "logs/sing-box.log"
    }
}
