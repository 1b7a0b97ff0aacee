// Stand-in for Android's "AndroidCAStore" key store, which the JVM lacks: a security provider whose
// key store holds this machine's own CA certificates (the JDK's cacerts). Read-only, as on Android.
package stubs;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Paths;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Enumeration;

/**
 * Registers a JVM security provider whose AndroidCAStore key store serves the JDK's cacerts
 * certificates, with every write refused. Unlike Android's store, its aliases are the cacerts
 * aliases, not Android's system: and user: names.
 */
public final class AndroidCAStoreProvider extends Provider {
    private AndroidCAStoreProvider() {
        super("AndroidCAStoreStandIn", "1.0", "AndroidCAStore from this machine's CA certificates");
        put("KeyStore.AndroidCAStore", Spi.class.getName());
    }

    /** Makes KeyStore.getInstance("AndroidCAStore") work in this JVM. */
    public static void install() {
        if (Security.getProvider("AndroidCAStoreStandIn") == null) {
            Security.addProvider(new AndroidCAStoreProvider());
        }
    }

    public static final class Spi extends KeyStoreSpi {
        private KeyStore store;

        @Override
        public void engineLoad(InputStream stream, char[] password)
                throws IOException, NoSuchAlgorithmException, CertificateException {
            // Ignores the stream and password it is given and always reads this JVM's cacerts,
            // loaded without a password, so its integrity is not checked.
            String cacerts = Paths.get(System.getProperty("java.home"), "lib", "security", "cacerts").toString();
            try (InputStream in = new FileInputStream(cacerts)) {
                store = KeyStore.getInstance(KeyStore.getDefaultType());
                store.load(in, null);
            } catch (KeyStoreException e) {
                throw new IOException(e);
            }
        }

        @Override
        public Enumeration<String> engineAliases() {
            return call(() -> store.aliases());
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return call(() -> store.getCertificate(alias));
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return call(() -> store.containsAlias(alias));
        }

        @Override
        public int engineSize() {
            return call(() -> store.size());
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return engineContainsAlias(alias);
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return call(() -> store.getCertificateAlias(cert));
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return call(() -> store.getCreationDate(alias));
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            return null;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException("read-only");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("read-only");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException("read-only");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            throw new UnsupportedOperationException("read-only");
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("read-only");
        }

        private interface Read<T> {
            T get() throws KeyStoreException;
        }

        private static <T> T call(Read<T> read) {
            try {
                return read.get();
            } catch (KeyStoreException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
