/*
 * Turns each status update into a map with fixed keys and sends it as one success event on the
 * Flutter event sink.
 */
package com.renridor.flutter_singbox;

import io.flutter.plugin.common.EventChannel;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.Unit;

/**
 * The status listener that the plugin's stream handler registers on SingboxStatusBus
 * (CallbackAdapter kind 0).
 */
final class StatusEmitter {
    private StatusEmitter() {}

    static Unit emitStatus(EventChannel.EventSink sink, SingboxStatusPayload status) {
        // LinkedHashMap keeps insertion order, so the keys arrive as status, message, duration,
        // uploadSpeed, downloadSpeed.
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("status", status.getStatus().name());
        payload.put("message", status.getMessage());
        payload.put("duration", status.getDuration());
        payload.put("uploadSpeed", status.getUploadSpeed());
        payload.put("downloadSpeed", status.getDownloadSpeed());
        sink.success(payload);
        // Unit.INSTANCE is Kotlin's single unit value.
        return Unit.INSTANCE;
    }
}
