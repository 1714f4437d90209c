/*
 * Serves AES secret keys to code that asks the JCA for the "AndroidKeyStore" provider, keeping
 * every key in one static map that all instances share. The generator half reads its alias from
 * the KeyGenParameterSpec given to init, makes a random 256-bit key on generateKey and files it
 * under that alias. The store half only reads, lists and deletes entries in that same map. So a
 * generator must be initialised with a spec before generateKey, and keys stay in the JVM until
 * removed, visible to every later test in the same run.
 */
package com.landanor.linkservice;

import android.security.keystore.KeyGenParameterSpec;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the device's Android key store, which Robolectric's host lacks. It makes AES keys
 * under the alias that the KeyGenParameterSpec names and hands them back by alias, in memory for
 * the run; the JDK's own ciphers use them. AppTest registers it for the tests and the start.
 */
public final class KeyStoreStandIn extends Provider {
    /**
     * Static, so keys made through one provider instance are seen through any other.
     * ConcurrentHashMap rejects null keys, so generateKey on a generator that was never
     * initialised with a spec throws NullPointerException here.
     */
    private static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

    public KeyStoreStandIn() {
        // The name must be exactly "AndroidKeyStore", because that is the provider name that
        // KeyStore.getInstance and the provider-qualified KeyGenerator lookups ask for.
        super("AndroidKeyStore", "1", "host stand-in for the device key store");
        // The JCA builds the named class by reflection, which is why Store and Generator are
        // public static classes with no-argument constructors.
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", Generator.class.getName());
    }

    /**
     * Each instance keeps its own alias between init and generateKey; generating twice under one
     * alias replaces the stored key.
     */
    public static final class Generator extends KeyGeneratorSpi {
        private String alias;

        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            // Any other kind of spec fails with ClassCastException; the SecureRandom passed in is
            // not used.
            alias = ((KeyGenParameterSpec) params).getKeystoreAlias();
        }

        @Override protected void engineInit(SecureRandom random) {
            // Without a spec there is no alias to file the key under, so only the spec form of
            // init is accepted.
            throw new UnsupportedOperationException("a KeyGenParameterSpec names the key");
        }

        @Override protected void engineInit(int keySize, SecureRandom random) {
            throw new UnsupportedOperationException("a KeyGenParameterSpec names the key");
        }

        @Override protected SecretKey engineGenerateKey() {
            // Always 32 bytes, so a 256-bit key whatever key size the spec asks for.
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            SecretKey key = new SecretKeySpec(bytes, "AES");
            KEYS.put(alias, key);
            return key;
        }
    }

    /**
     * Every entry is a secret key read straight from KEYS; passwords are ignored and nothing is
     * written to disk.
     */
    public static final class Store extends java.security.KeyStoreSpi {
        /**
         * An unknown alias gives null rather than an exception.
         */
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        /**
         * KeyStore refuses other calls until load has run, so this no-op lets load(null) succeed.
         */
        @Override public void engineLoad(InputStream stream, char[] password) { }
        /**
         * Entries carry no certificates, so every certificate query answers null or false.
         */
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }

        /**
         * Keys enter the map only through Generator, never through setEntry calls.
         */
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException("keys are made by the key generator");
        }

        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("keys are made by the key generator");
        }

        @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException("no certificates");
        }

        @Override public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("kept in memory");
        }
    }
}
