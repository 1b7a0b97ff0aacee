/*
 * A Flutter event-channel stream that sends lists describing the active network's capabilities.
 * onListen stores the sink, registers a default network callback and posts the current list to the
 * main thread; onCancel unregisters that callback. As a broadcast receiver, it also sends a fresh
 * list on any intent it gets while a sink is set.
 */
package network;

import connectivity.ConnectivityHelper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import callbacks.ConnectivityCallback;

import runnables.ListUpdateRunnable;

import io.flutter.plugin.common.EventChannel;

import java.util.ArrayList;

public final class ConnectivityStreamHandler extends BroadcastReceiver implements EventChannel.StreamHandler {
   public final ConnectivityHelper connectivityHelper;
   public final Handler mainHandler = new Handler(Looper.getMainLooper());
   public ConnectivityCallback connectivityCallback;
   public EventChannel.EventSink eventSink;

   public ConnectivityStreamHandler(Context context, ConnectivityHelper connectivityHelper) {
      this.connectivityHelper = connectivityHelper;
   }

   @Override
   public final void onCancel(Object obj) {
      // A cancel without a prior listen, or a repeated cancel, finds no callback and does nothing.
      ConnectivityCallback c = this.connectivityCallback;
      if (c != null) {
         this.connectivityHelper.connectivityManager.unregisterNetworkCallback(c);
         this.connectivityCallback = null;
      }
   }

   @Override
   public final void onListen(Object obj, EventChannel.EventSink eventSink) {
      this.eventSink = eventSink;
      this.connectivityCallback = new ConnectivityCallback(1, this);

      this.connectivityHelper.connectivityManager.registerDefaultNetworkCallback(this.connectivityCallback);

      var connManager = this.connectivityHelper.connectivityManager;
      ArrayList<String> list = ConnectivityHelper.fromCapabilities(connManager.getNetworkCapabilities(connManager.getActiveNetwork()));

      // Posting through the main-looper handler keeps the first send on the main thread, where
      // Flutter expects event sinks to be called.
      this.mainHandler.post(new ListUpdateRunnable(2, this, list));
   }

   @Override
   public final void onReceive(Context context, Intent intent) {
      EventChannel.EventSink eventSink = this.eventSink;
      // An intent that arrives before any listen finds no sink and is ignored. The intent's
      // contents are never read; only the current active network is queried.
      if (eventSink != null) {
         var connManager = this.connectivityHelper.connectivityManager;
         eventSink.success(ConnectivityHelper.fromCapabilities(connManager.getNetworkCapabilities(connManager.getActiveNetwork())));
      }
   }
}
