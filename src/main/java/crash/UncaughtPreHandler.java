/*
 * A coroutine exception handler that passes exceptions to the thread's uncaught-exception
 * pre-handler, but only on API 26 and 27. It finds the pre-handler getter by reflection on Thread
 * and caches the result after the first lookup. On other versions it does nothing with the
 * exception. Reflection errors from the invocation are rethrown wrapped in a RuntimeException.
 */
package crash;

import android.os.Build;

import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;

import kotlinx.coroutines.CoroutineExceptionHandler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public final class UncaughtPreHandler extends AbstractCoroutineContextElement implements CoroutineExceptionHandler {
   /**
    * Holding this marks "not looked up yet". After the first call it holds the Method, or null
    * when the method is missing, not public or not static, so a failed lookup is never repeated.
    */
   private volatile Object preHandler = this;

   public UncaughtPreHandler() {
      super(CoroutineExceptionHandler.Key);
   }

   @Override
   public void handleException(CoroutineContext context, Throwable exception) {
      try {
         this.dispatchUncaught(exception);
      } catch (ReflectiveOperationException e) {
         throw new RuntimeException(e);
      }
   }

   public final void dispatchUncaught(Throwable tr) throws IllegalAccessException, InvocationTargetException {
      // O inclusive and P exclusive, so only API levels 26 and 27 pass.
      if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT && Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
         Object object = this.preHandler;
         Method m;
         if (object != this) {
            m = (Method) object;
         } else {
            Method method;
            try {
               method = Thread.class.getDeclaredMethod("getUncaughtExceptionPreHandler");
               if (!Modifier.isPublic(method.getModifiers()) || !Modifier.isStatic(method.getModifiers())) {
                  method = null;
               }
            } catch (Throwable ignored) {
               method = null;
            }

            this.preHandler = method;
            m = method;
         }

         Object result;
         if (m != null) {
            // The getter is static, so it is invoked with a null receiver.
            result = m.invoke(null);
         } else {
            result = null;
         }

         Thread.UncaughtExceptionHandler uncaughtExceptionHandler = null;
         // A null result, or one that is not a handler, skips the dispatch.
         if (result instanceof Thread.UncaughtExceptionHandler) {
            uncaughtExceptionHandler = (Thread.UncaughtExceptionHandler) result;
         }

         if (uncaughtExceptionHandler != null) {
            uncaughtExceptionHandler.uncaughtException(Thread.currentThread(), tr);
         }

      }
   }
}
