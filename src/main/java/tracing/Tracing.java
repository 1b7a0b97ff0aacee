/*
 * Opens Android trace sections, with names shortened and then formatted by TraceNames.
 */
package tracing;

import android.os.Trace;

import util.TraceNames;

public abstract class Tracing implements AutoCloseable {
   public static String truncate(String name) {
      // A 200-character name becomes its first 124 characters plus "...", which is 127 in all.
      if (name.length() < 124) {
         return name;
      } else {
         return name.substring(0, 124) + "...";
      }
   }

   public static void beginTrace(String traceName) {
      Trace.beginSection(TraceNames.format(truncate(traceName)));
   }
}
