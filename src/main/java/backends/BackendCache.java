package backends;

import android.content.Context;

import com.google.android.datatransport.cct.CctBackendFactory;

import factories.BackendConfig;
import factories.FactoryLocator;

import options.Options;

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
   public final synchronized Backend getBackend(String str) {
      Backend backend;
      if (this.backends.containsKey(str)) {
         return (Backend) this.backends.get(str);
      }

      CctBackendFactory factory = this.factoryProvider.getFactory(str);
      // An unknown name returns null and is not cached, so it is looked up again on the next call.
      if (factory == null) {
         return null;
      } else {
         BackendConfig config = this.config;
         backend = factory.create(new BackendInitContext((Context) config.context, (Options) config.options, (Options) config.fallbackOptions, str));

         this.backends.put(str, backend);
         return backend;
      }
   }
}
