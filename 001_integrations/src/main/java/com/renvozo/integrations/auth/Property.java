package com.renvozo.integrations.auth;

/**
 * List of properties available to initialize the library.
 */
public enum Property {

    ///////// RenvoZo /////////////////

    /**
     * The RenvoZo webservice URL.
     */
    BASE_URL("renvozo.base.url"),
    /**
     * Mandatory property over all use cases, it is the RenvoZo service id for
     * authentication.
     */
    SERVICE_ID("renvozo.auth.service.id"),
    /**
     * Path of the P12 file, on the file system or on the classpath.
     */
    CERTIFICATE_PATH("renvozo.auth.cert.path"),
    /**
     * Password needed to read the P12 file.
     */
    CERTIFICATE_PASSWORD("renvozo.auth.cert.password"),

    ///////// PROXY /////////////////

    /**
     * Property to indicate to (optionally) use HTTPS protocol for the proxy
     * connection.
     */
    PROXY_HTTPS("renvozo.proxy.https"),
    /**
     * Property to indicate the proxy host to use.
     */
    PROXY_HOST("renvozo.proxy.host"),
    /**
     * Property to indicate the proxy port to use.
     */
    PROXY_PORT("renvozo.proxy.port"),
    /**
     * Property to indicate the proxy user to use.
     */
    PROXY_USER("renvozo.proxy.username"),
    /**
     * Property to indicate the proxy password to use.
     */
    PROXY_PASSWORD("renvozo.proxy.password");

    /**
     * This is the name looked up in java.util.Properties. Renaming a key changes which
     * configuration entry is read, and the constructors then fall back to defaults or fail. Keys
     * are fixed per constant and never change at runtime.
     */
    private final String key;

    private Property(final String key) {
        this.key = key;
    }

    /**
     * @return the property key
     */
    public String key() {
        return key;
    }

}
