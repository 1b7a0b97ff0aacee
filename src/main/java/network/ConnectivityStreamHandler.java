package network;

import connectivity.ConnectivityHelper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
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
   public EventChannel.EventSinkImpl eventSink;

   public ConnectivityStreamHandler(Context context, ConnectivityHelper connectivityHelper) {
      super();
      this.connectivityHelper = connectivityHelper;
   }

   @Override
   public final void onCancel(Object obj) {
      // Unregisters only while a callback is live. Clearing the field makes a repeated cancel do
      // nothing.
      ConnectivityCallback c = this.connectivityCallback;
      if (c != null) {
         ((ConnectivityManager) this.connectivityHelper.connectivityManager).unregisterNetworkCallback(c);
         this.connectivityCallback = null;
      }
   }

   @Override
   public final void onListen(Object obj, EventChannel.EventSink eventSinkCallback) {
      this.eventSink = (EventChannel.EventSinkImpl) eventSinkCallback;
      this.connectivityCallback = new ConnectivityCallback(1, this);

      var connectivityHelper = this.connectivityHelper;
      ((ConnectivityManager) connectivityHelper.connectivityManager)
              .registerDefaultNetworkCallback(this.connectivityCallback);

      // After registering, the current capabilities are read once and posted to the main thread.
      // This gives the listener an initial value without waiting for a change.
      var connManager = (ConnectivityManager) connectivityHelper.connectivityManager;
      ArrayList list = ConnectivityHelper.fromCapabilities(connManager.getNetworkCapabilities(connManager.getActiveNetwork()));

      ListUpdateRunnable listUpdateRunnable = new ListUpdateRunnable(2, this, list);
      // The initial list is delivered later through the main looper, not inside onListen.
      this.mainHandler.post(listUpdateRunnable);
   }

   @Override
   public final void onReceive(Context context, Intent intent) {
      // Broadcasts that arrive before any listener has attached are dropped.
      EventChannel.EventSinkImpl eventSink = this.eventSink;
      if (eventSink != null) {
         var connectivityHelper = this.connectivityHelper;
         var connManager = (ConnectivityManager) connectivityHelper.connectivityManager;
         eventSink.success(ConnectivityHelper.fromCapabilities(connManager.getNetworkCapabilities(connManager.getActiveNetwork())));
      }
   }
}
