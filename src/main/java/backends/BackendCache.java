/*
 * Creates transport backends on demand and caches one per name. Each backend is built by the
 * factory that the locator returns for that name, with a creation context made from the shared
 * config's context, wall clock and monotonic clock.
 */
package backends;

import android.content.Context;

import com.google.android.datatransport.cct.CctBackendFactory;
import com.google.android.datatransport.runtime.backends.CreationContext;
import com.google.android.datatransport.runtime.backends.TransportBackend;

import factories.BackendConfig;
import factories.FactoryLocator;

import java.util.HashMap;

public final class BackendCache {
   public final HashMap<String, TransportBackend> backends = new HashMap<>();
   public final FactoryLocator factoryProvider;
   public final BackendConfig config;

   /**
    * The locator gets this context and has its factories field set to null before it is stored, so
    * every lookup in getBackend starts from that state.
    */
   public BackendCache(Context context, BackendConfig config) {
      FactoryLocator factoryProvider = new FactoryLocator(0);
      factoryProvider.factories = null;
      factoryProvider.context = context;
      this.factoryProvider = factoryProvider;
      this.config = config;
   }

   /**
    * Synchronized, so two threads asking for the same name cannot both create a backend and
    * overwrite each other's map entry. A name with no factory returns null and is not cached, so
    * it is looked up again on the next call.
    */
   public final synchronized TransportBackend getBackend(String name) {
      if (this.backends.containsKey(name)) {
         return this.backends.get(name);
      }

      CctBackendFactory factory = this.factoryProvider.getFactory(name);
      if (factory == null) {
         return null;
      } else {
         TransportBackend backend = factory.create(CreationContext.create(this.config.context, this.config.wallClock, this.config.monotonicClock, name));

         this.backends.put(name, backend);
         return backend;
      }
   }
}
