package backends;

import android.content.Context;

import com.google.android.datatransport.cct.CctBackendFactory;
import com.google.android.datatransport.runtime.backends.CreationContext;
import com.google.android.datatransport.runtime.backends.TransportBackend;
import com.google.android.datatransport.runtime.time.Clock;

import factories.BackendConfig;
import factories.FactoryLocator;

import java.util.HashMap;

public final class BackendCache {
   public final HashMap backends = new HashMap();
   public final FactoryLocator factoryProvider;
   public final BackendConfig config;

   public BackendCache(Context context, BackendConfig config) {
      FactoryLocator factoryProvider = new FactoryLocator(0);
      factoryProvider.factories = null;
      factoryProvider.context = context;
      this.factoryProvider = factoryProvider;
      this.config = config;
   }

   /**
    * Synchronized so concurrent callers asking for the same name get one shared backend. Backends
    * are cached by name for the life of this object.
    */
   public final synchronized TransportBackend getBackend(String str) {
      TransportBackend backend;
      if (this.backends.containsKey(str)) {
         return (TransportBackend) this.backends.get(str);
      }

      CctBackendFactory factory = this.factoryProvider.getFactory(str);
      // An unknown name returns null and is not cached, so it is looked up again on the next call.
      if (factory == null) {
         return null;
      } else {
         BackendConfig config = this.config;
         backend = factory.create(CreationContext.create((Context) config.context, (Clock) config.options, (Clock) config.fallbackOptions, str));

         this.backends.put(str, backend);
         return backend;
      }
   }
}
