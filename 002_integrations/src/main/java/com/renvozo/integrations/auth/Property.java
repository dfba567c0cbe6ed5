package com.renvozo.integrations.auth;

/**
 * Property keys read by RenvoZoRestAuthenticator. SERVICE_ID, CERTIFICATE_PATH and
 * CERTIFICATE_PASSWORD are required; the rest are optional.
 */
public enum Property {
  /** <p>
   * This is the base url to the renvozo.com Web services.
   * </p>
   * <p>
   * Fall-back value is https://api.myinwebo.com/FS.
   * </p>
   * <pre>renvozo.base.url=https://api.myinwebo.com/FS</pre>
   */
  BASE_URL("renvozo.base.url"),

  /** This is the service id to use for the logins. */
  SERVICE_ID("renvozo.auth.service.id"),

  /** This is the path to the downloaded certificate from the renvozo.com support */
  CERTIFICATE_PATH("renvozo.auth.cert.path"),

  /** This is the password to the downloaded certificate from the renvozo.com support */
  CERTIFICATE_PASSWORD("renvozo.auth.cert.password"),

  /** The URI of the proxy, if needed */
  PROXY_URI("renvozo.proxy.uri"),

  /**
   * true to configure the proxy uri with HTTPS scheme instead of HTTP
   * (PROXY_HOST and PROXY_PORT needed)
   */
  PROXY_HTTPS("renvozo.proxy.https"),

  /**
   * The host of the proxy, if needed. This value is optional, when the
   * PROXY_URI is set.
   */
  PROXY_HOST("renvozo.proxy.host"),

  /**
   * The port of the proxy, if needed. This value is optional, when the
   * PROXY_URI is set.
   */
  PROXY_PORT("renvozo.proxy.port"),

  /**
   * The user for the proxy, optionally needed
   */
  PROXY_USER("renvozo.proxy.username"),

  /* The password for the proxy, optionally needed */
  PROXY_PASSWORD("renvozo.proxy.password");

  private final String key;

  /**
   * The key is the exact name looked up in the Properties passed to the authenticator.
   */
  private Property(final String key) {
    this.key = key;
  }

  public String key() {
    return this.key;
  }
}
