/*
 * Lists the plugin's configuration fields, each pairing the label shown in the PingFederate admin
 * GUI with its help text.
 */
package com.renvozo.integrations.pingfederate;

public enum RenvoZoField {

    SERVICE_ID_FIELD_NAME(
            "renvoZo Service Id",
            "This is the renvoZo Service Id."
    ),
    CERTIFICATE_PATH_FIELD_NAME(
            "renvoZo Certificate File (p12)",
            "This is the full path to where your renvoZo certificate (p12) is stored on the ping federate server."
    ),
    CERTIFICATE_PWD_FIELD_NAME(
            "renvoZo Certificate Password",
            "This is the renvoZo certificate password."
    ),

    PROXY_HOSTNAME_FIELD_NAME(
            "Proxy Hostname",
            "The hostname or IP of a HTTP proxy."
    ),
    PROXY_PORT_FIELD_NAME(
            "Proxy Port",
            "The port of a HTTP proxy."
    ),
    PROXY_USERNAME_FIELD_NAME(
            "Proxy Username",
            "The user name which will be used for HTTP proxy authentication."
    ),
    PROXY_PASSWORD_FIELD_NAME(
            "Proxy Password",
            "The user password which will be used for HTTP proxy authentication."
    ),
    /**
     * Shown as a checkbox rather than a text field, unchecked by default.
     */
    ENABLE_PROXY_HTTPS(
            "Proxy HTTPS",
            "Is Proxy HTTPS"
    ),
    BASE_URL_FIELD_NAME(
            "renvoZo Base URL",
            "The base URL of the renvoZo API; the public one when empty."
    );

    /**
     * The label doubles as the lookup key when RenvoZoAuthModule reads saved values, so renaming
     * it stops existing configurations from being found.
     */
    private String name;
    private String description;

    /**
     * Both strings are fixed per constant, and each label must differ from the others for each
     * field to be read back on its own.
     */
    RenvoZoField(final String name, final String description) {
        this.name = name;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
}
