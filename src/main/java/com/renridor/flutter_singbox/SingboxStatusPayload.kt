package com.renridor.flutter_singbox

/**
 * 状态变化推送载荷。
 *
 * - status:        当前状态。
 * - message:       可选诊断文本（失败原因等）。
 * - duration:      格式化的连接时长，如 "00:03:42"；默认 "00:00:00"。
 * - uploadSpeed:   最近 1 秒 TX 速度（字节/秒）。
 * - downloadSpeed: 最近 1 秒 RX 速度（字节/秒）。
 */
data class SingboxStatusPayload(
    val status: SingboxStatus,
    val message: String? = null,
    val duration: String = "00:00:00",
    val uploadSpeed: Long = 0,
    val downloadSpeed: Long = 0,
)
