/*
 * Registers a JCA provider named "AndroidKeyStore" whose KeyStore and AES KeyGenerator services
 * share one in-memory PKCS12 store owned by the provider instance. A key generated with a
 * KeyGenParameterSpec alias is written into that store, and the KeyStore view reads, lists and
 * deletes the same entries, so code that generates a key and later loads it by alias finds it.
 * install() must run before code asks for either service, and each call replaces the registered
 * provider and with it the store. Every entry is sealed with the fixed PW, whatever password the
 * caller passes.
 */
package com.client.pedius.host;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;
import java.util.Enumeration;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * The host's stand-in for the device keystore ("AndroidKeyStore"), which Robolectric lacks: keys live in an
 * in-memory PKCS12 store; the AES KeyGenerator takes alias and size from KeyGenParameterSpec and stores the key
 * under that alias. Enough for androidx.security EncryptedSharedPreferences (MasterKey + Tink).
 */
public final class AndroidKeyStoreProvider extends Provider {
    /**
     * The one password for every entry; Spi and Gen ignore caller passwords, so a key written by
     * Gen always opens through Spi.
     */
    private static final char[] PW = "host".toCharArray();
    /**
     * Shared by every Spi and Gen built from this provider, because both are inner classes of it;
     * a new provider instance means a new, empty store.
     */
    private final KeyStore store;

    private AndroidKeyStoreProvider() throws Exception {
        super("AndroidKeyStore", "1.0", "software AndroidKeyStore for the host");
        store = KeyStore.getInstance("PKCS12");
        // A KeyStore must be loaded before use; loading from a null stream initialises it empty,
        // otherwise its methods throw KeyStoreException.
        store.load(null, null);
        // newInstance is overridden because Spi and Gen are inner classes with no no-argument
        // constructor, so building them reflectively from the class name would fail.
        putService(new Service(this, "KeyStore", "AndroidKeyStore", Spi.class.getName(), null, null) {
            @Override public Object newInstance(Object p) { return new Spi(); }
        });
        putService(new Service(this, "KeyGenerator", "AES", Gen.class.getName(), null, null) {
            @Override public Object newInstance(Object p) { return new Gen(); }
        });
    }

    /** Installs a fresh (empty) keystore; called before each test. */
    public static void install() {
        try {
            // Removing first matters: addProvider returns -1 and keeps the old provider when one
            // with the same name is installed, so the fresh store would never be used.
            Security.removeProvider("AndroidKeyStore");
            Security.addProvider(new AndroidKeyStoreProvider());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private final class Spi extends KeyStoreSpi {
        /**
         * A missing alias or any exception gives null, as an absent key would.
         */
        @Override public Key engineGetKey(String a, char[] p) { try { return store.getKey(a, PW); } catch (Exception e) { return null; } }
        @Override public Certificate[] engineGetCertificateChain(String a) { return null; }
        @Override public Certificate engineGetCertificate(String a) { return null; }
        @Override public Date engineGetCreationDate(String a) { try { return store.getCreationDate(a); } catch (Exception e) { return null; } }
        @Override public void engineSetKeyEntry(String a, Key k, char[] p, Certificate[] c) throws java.security.KeyStoreException { store.setKeyEntry(a, k, PW, c); }
        @Override public void engineSetKeyEntry(String a, byte[] k, Certificate[] c) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String a, Certificate c) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String a) throws java.security.KeyStoreException { store.deleteEntry(a); }
        @Override public Enumeration<String> engineAliases() { try { return store.aliases(); } catch (Exception e) { throw new IllegalStateException(e); } }
        @Override public boolean engineContainsAlias(String a) { try { return store.containsAlias(a); } catch (Exception e) { return false; } }
        @Override public int engineSize() { try { return store.size(); } catch (Exception e) { return 0; } }
        /**
         * Certificate entries are refused, so every alias present is a key entry.
         */
        @Override public boolean engineIsKeyEntry(String a) { return engineContainsAlias(a); }
        @Override public boolean engineIsCertificateEntry(String a) { return false; }
        @Override public String engineGetCertificateAlias(Certificate c) { return null; }
        /**
         * Storing and loading do nothing: the store lives only in memory, and a caller's
         * load(null) finds it already initialised.
         */
        @Override public void engineStore(OutputStream o, char[] p) { }
        @Override public void engineLoad(InputStream i, char[] p) { }
    }

    private final class Gen extends KeyGeneratorSpi {
        private String alias;
        /**
         * 256 bits unless init(int) or a spec with a positive size sets another.
         */
        private int size = 256;

        @Override protected void engineInit(SecureRandom r) { }
        @Override protected void engineInit(int keysize, SecureRandom r) { size = keysize; }
        /**
         * Any other spec type fails here with ClassCastException.
         */
        @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom r) {
            KeyGenParameterSpec k = (KeyGenParameterSpec) spec;
            alias = k.getKeystoreAlias();
            // A non-positive size leaves the current one, for example the default 256.
            if (k.getKeySize() > 0) size = k.getKeySize();
        }
        @Override protected SecretKey engineGenerateKey() {
            try {
                // The key material comes from a separate AES KeyGenerator obtained by algorithm
                // name; this class only adds storing it under the alias.
                KeyGenerator g = KeyGenerator.getInstance("AES");
                g.init(size);
                SecretKey key = g.generateKey();
                // Without a spec there is no alias, so the key is returned but never stored.
                if (alias != null) store.setKeyEntry(alias, key, PW, null);
                return key;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
