/*
 * Builds the push service's Smack connection configurations. The constructor passes host, port and
 * service name to Smack, then copies the current static certificate settings of
 * KeyStoreConfiguration onto the new object. Those settings are process-wide and guarded by the
 * class lock. Because applyTo copies plain values, a setter call reaches only configurations built
 * after it, never ones already built.
 */
package com.motorola.blur.service.push;

/**
 * Smack's connection configuration plus the process-wide certificate settings of
 * {@link KeyStoreConfiguration}, which every configuration built here takes on.
 */
public class ConnectionConfiguration extends org.jivesoftware.smack.ConnectionConfiguration {

    public ConnectionConfiguration(String host, int port, String serviceName) {
        // Smack's constructor fills in its defaults first, so applyTo has to run after it to
        // override them.
        super(host, port, serviceName);
        KeyStoreConfiguration.applyTo(this);
    }

    /**
     * Static trust and key store settings for the push connections. They are read when a
     * connection configuration is built, so they must be set before the connection is made.
     */
    public static class KeyStoreConfiguration {
        /**
         * These values are passed to Smack as they stand. By default root CA and chain
         * verification are on, the expired-certificate and domain-mismatch checks are off, and
         * self-signed certificates are not accepted.
         */
        private static boolean sDefaultKeyStoreEnabled = true;
        private static boolean sVerifyRootCAEnabled = true;
        private static boolean sVerifyChainEnabled = true;
        private static boolean sExpiredCertificatesCheckEnabled = false;
        private static boolean sSelfSignedCertificateEnabled = false;
        private static boolean sNotMatchingDomainCheckEnabled = false;
        /**
         * These stay null until set. A null trust store type keeps Smack's own type, while a null
         * password or key store path is written through as null.
         */
        private static String sTruststoreType;
        private static String sTruststorePassword;
        private static String sKeyStore;

        private KeyStoreConfiguration() {
        }

        /**
         * @param enabled false leaves the JVM's default trust store file out, so only the store
         *            of the trust store type is used
         */
        public static synchronized void setDefaultKeyStoreEnabled(boolean enabled) {
            sDefaultKeyStoreEnabled = enabled;
        }

        public static synchronized void setVerifyRootCAEnabled(boolean enabled) {
            sVerifyRootCAEnabled = enabled;
        }

        public static synchronized void setVerifyChainEnabled(boolean enabled) {
            sVerifyChainEnabled = enabled;
        }

        public static synchronized void setExpiredCertificatesCheckEnabled(boolean enabled) {
            sExpiredCertificatesCheckEnabled = enabled;
        }

        public static synchronized void setSelfSignedCertificateEnabled(boolean enabled) {
            sSelfSignedCertificateEnabled = enabled;
        }

        public static synchronized void setNotMatchingDomainCheckEnabled(boolean enabled) {
            sNotMatchingDomainCheckEnabled = enabled;
        }

        public static synchronized void setTruststoreType(String type) {
            sTruststoreType = type;
        }

        public static synchronized void setTruststorePassword(String password) {
            sTruststorePassword = password;
        }

        /**
         * @param keyStore path of the client key store, null for none
         */
        public static synchronized void setKeyStore(String keyStore) {
            sKeyStore = keyStore;
        }

        /**
         * Copies every setting under the class lock, so a concurrent setter can't leave config
         * with a mix of old and new values. Each setter call is independent, so their order
         * doesn't matter.
         */
        static synchronized void applyTo(org.jivesoftware.smack.ConnectionConfiguration config) {
            // Clearing the trust store path is the only way the default store is switched off.
            // While enabled, the path Smack set in its constructor is kept.
            if (!sDefaultKeyStoreEnabled) {
                config.setTruststorePath(null);
            }
            config.setVerifyRootCAEnabled(sVerifyRootCAEnabled);
            config.setVerifyChainEnabled(sVerifyChainEnabled);
            config.setExpiredCertificatesCheckEnabled(sExpiredCertificatesCheckEnabled);
            config.setSelfSignedCertificateEnabled(sSelfSignedCertificateEnabled);
            config.setNotMatchingDomainCheckEnabled(sNotMatchingDomainCheckEnabled);
            // The password and key store path below are always written, null included. The type,
            // unlike them, is written only once it has been set.
            if (sTruststoreType != null) {
                config.setTruststoreType(sTruststoreType);
            }
            config.setTruststorePassword(sTruststorePassword);
            config.setKeystorePath(sKeyStore);
        }
    }
}
