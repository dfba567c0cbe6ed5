package com.renvozo.integrations.netiq;

/**
 * List of properties available to configure the NetIQ login class.
 */
public enum Property {

    /**
     * The bookmark alias under which the login page stores the applet in the browser.
     */
    BOOKMARK_ALIAS("renvozo.bookmark.alias", "renvozo");

    /**
     * This is the name looked up in java.util.Properties.
     */
    private final String key;

    /**
     * The value used when the key is not set.
     */
    private final String defaultValue;

    private Property(final String key, final String defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
    }

    /**
     * @return the property key
     */
    public String key() {
        return key;
    }

    /**
     * @return the value used when the key is not set
     */
    public String defaultValue() {
        return defaultValue;
    }

}
