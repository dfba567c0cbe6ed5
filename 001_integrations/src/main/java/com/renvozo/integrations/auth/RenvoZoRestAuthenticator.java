/*
 * Builds, once per instance, a Jersey client configuration backed by an Apache connection pool
 * whose HTTPS sockets present the configured PKCS12 client certificate, with optional proxy
 * settings added afterwards. The constructor reads settings from Properties in a fixed order: base
 * URL, service id, logger, then certificate path and password, then proxy. authenticate sends the
 * login and token as query parameters and parses the JSON reply into an object, or null on a
 * failed status or unparseable body. authorize reduces that object to a Boolean by checking its
 * "err" field.
 */
package com.renvozo.integrations.auth;

import com.renvozo.repackaged.javax.ws.rs.client.Client;
import com.renvozo.repackaged.javax.ws.rs.core.Response;
import com.renvozo.repackaged.org.apache.http.config.Registry;
import com.renvozo.repackaged.org.apache.http.config.RegistryBuilder;
import com.renvozo.repackaged.org.apache.http.conn.socket.ConnectionSocketFactory;
import com.renvozo.repackaged.org.apache.http.conn.socket.PlainConnectionSocketFactory;
import com.renvozo.repackaged.org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import com.renvozo.repackaged.org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import com.renvozo.repackaged.org.glassfish.jersey.apache.connector.ApacheClientProperties;
import com.renvozo.repackaged.org.glassfish.jersey.apache.connector.ApacheConnectorProvider;
import com.renvozo.repackaged.org.glassfish.jersey.client.ClientConfig;
import com.renvozo.repackaged.org.glassfish.jersey.client.ClientProperties;
import com.renvozo.repackaged.org.glassfish.jersey.client.JerseyClientBuilder;
import com.renvozo.repackaged.org.glassfish.jersey.logging.LoggingFeature;
import com.renvozo.repackaged.org.json.simple.JSONObject;
import com.renvozo.repackaged.org.json.simple.parser.JSONParser;
import com.renvozo.repackaged.org.json.simple.parser.ParseException;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Checks a login and one-time token against the RenvoZo REST API over TLS with a client
 * certificate. One instance builds one client configuration and one connection pool, and every
 * authenticate call reuses them.
 */
public class RenvoZoRestAuthenticator {

    /**
     * Used as the logger name whenever the constructor receives a null logger.
     */
    public static final String DEFAULT_LOGGER_NAME = RenvoZoRestAuthenticator.class.getName();

    private static final String RENVOZO_DEFAULT_BASE_URL = "https://api.myinwebo.com/FS";

    private final Logger filterLogger;

    /**
     * Compared with the "err" field of the parsed reply in authorize; any other value, or a
     * missing field, counts as a failed login.
     */
    public static final String RESULT_CODE_OK = "OK";

    /**
     * These strings serve both as scheme names in the socket factory registry and as the scheme of
     * the proxy URI.
     */
    private static final String HTTP = "http";
    private static final String HTTPS = "https";

    private final String baseUrl;

    /**
     * Built once in the constructor and further mutated by initProxy, so it must not be used to
     * create clients before construction finishes.
     */
    private final ClientConfig config;

    private final Long serviceId;

    /**
     * Passing a null logger makes the instance log under DEFAULT_LOGGER_NAME.
     */
    public RenvoZoRestAuthenticator(Properties properties) throws Exception {
        this(properties, null);
    }

    /**
     * Throws if the service id, certificate path or certificate password is missing, if the
     * service id is not a number, or if the certificate cannot be loaded.
     */
    public RenvoZoRestAuthenticator(Properties properties, Logger logger)
            throws Exception {
        Objects.requireNonNull(properties);

        // When no URL is set, the public RenvoZo endpoint is used.
        baseUrl = properties.getProperty(Property.BASE_URL.key(),
                RENVOZO_DEFAULT_BASE_URL);

        // requireNonNull turns a missing id into a NullPointerException with a readable message; a
        // non-numeric value such as "abc" makes Long.valueOf throw NumberFormatException.
        serviceId = Long.valueOf(Objects.requireNonNull(properties
                .getProperty(Property.SERVICE_ID.key()),
                        "'serviceId' cannot be null"));

        filterLogger = logger != null ? logger : Logger
                .getLogger(DEFAULT_LOGGER_NAME);

        // Marking the connection manager as shared lets each client created in authenticate be
        // closed without shutting down the pool the next call needs. Both timeouts are 30 seconds,
        // converted to 30000 milliseconds and cast to int.
        config = new ClientConfig()
                .register(new LoggingFeature(filterLogger))
                .property(
                        ApacheClientProperties.CONNECTION_MANAGER,
                        connectionManager(
                                Objects.requireNonNull(properties.getProperty(
                                        Property.CERTIFICATE_PATH.key()),
                                        "'p12file' cannot be null"),
                                Objects.requireNonNull(properties.getProperty(
                                        Property.CERTIFICATE_PASSWORD.key()),
                                        "'p12password' cannot be null")))
                .property(ApacheClientProperties.CONNECTION_MANAGER_SHARED,
                        true)
                .property(ClientProperties.READ_TIMEOUT,
                        (int) TimeUnit.SECONDS.toMillis(30))
                .property(ClientProperties.CONNECT_TIMEOUT,
                        (int) TimeUnit.SECONDS.toMillis(30))
                .connectorProvider(new ApacheConnectorProvider());

        // Must run after config exists, because it adds proxy properties to that same object.
        initProxy(properties);
    }

    private void initProxy(Properties properties) {
        // Init proxy configuration
        String proxyHost = properties.getProperty(Property.PROXY_HOST.key());
        String proxyPort = properties.getProperty(Property.PROXY_PORT.key());
        String proxyUser = properties.getProperty(Property.PROXY_USER.key());
        String proxyPassword = properties.getProperty(Property.PROXY_PASSWORD
                .key());
        // Boolean.valueOf yields true only for "true" in any letter case; any other value, or the
        // "false" default, selects plain HTTP for the proxy.
        boolean https = Boolean.valueOf(properties.getProperty(
                Property.PROXY_HTTPS.key(), "false"));
        if (proxyHost != null && proxyPort != null) {

            StringBuilder uri = new StringBuilder();
            if (https) {
                uri.append(HTTPS);
            } else {
                uri.append(HTTP);
            }
            uri.append("://").append(proxyHost).append(":").append(proxyPort);

            config.property(ClientProperties.PROXY_URI, uri.toString());

            // Credentials are applied only as a pair; a user without a password leaves the proxy
            // unauthenticated.
            if (proxyUser != null && proxyPassword != null) {
                config.property(ClientProperties.PROXY_USERNAME, proxyUser)
                        .property(ClientProperties.PROXY_PASSWORD,
                                proxyPassword);
            }
        } else {
            filterLogger.info("no proxy configured");
        }
    }

    private PoolingHttpClientConnectionManager connectionManager(
            String p12file, String p12password) throws Exception {

        // The pool picks a socket factory by URL scheme, so only https targets use the TLS context
        // carrying the client certificate.
        Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder
                .<ConnectionSocketFactory> create()
                .register(HTTP, PlainConnectionSocketFactory.getSocketFactory())
                .register(
                        HTTPS,
                        new SSLConnectionSocketFactory(getContext(p12file,
                                p12password))).build();

        return new PoolingHttpClientConnectionManager(socketFactoryRegistry);
    }

    /**
     * Retrieves certificate file
     * 
     * @param certificateFile
     *            the certificate path
     * @return {@link InputStream} on the certificate content
     * @throws Exception
     *             in case of error
     */
    private InputStream getCertificateFile(String certificateFile)
            throws Exception {

        // A file system path takes precedence over a classpath resource of the same name.
        if (Files.exists(Paths.get(certificateFile))) {
            return Files.newInputStream(Paths.get(certificateFile));
        }

        // Class.getResourceAsStream resolves a name without a leading slash relative to this
        // class's package, so the class loader lookup below is tried next, resolving from the
        // classpath root.
        InputStream inputStream = RenvoZoRestAuthenticator.class
                .getResourceAsStream(certificateFile);

        if (inputStream == null) {
            inputStream = RenvoZoRestAuthenticator.class.getClassLoader()
                    .getResourceAsStream(certificateFile);
        }

        return inputStream;
    }

    /**
     * Builds the whole SSL context.
     *
     * @param certificateFile
     *            The pkcs12 file.
     * @param certPassword
     *            The pkcs12 file password.
     * @return the SSL context initialized with the provided certificate.
     * @throws Exception
     *             In case of error creating the SSL context.
     */
    private SSLContext getContext(final String certificateFile,
            final String certPassword) throws Exception {
        KeyManagerFactory keyManagerFactory = KeyManagerFactory
                .getInstance("SunX509");
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // try-with-resources closes the certificate stream once the key store has been loaded.
        try (InputStream keyInput = getCertificateFile(certificateFile)) {
            keyStore.load(keyInput, certPassword.toCharArray());
            // The same password unlocks both the store and its private key entries.
            keyManagerFactory.init(keyStore, certPassword.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            // Passing null for trust managers makes the context use the platform's default trust
            // store to verify the server.
            context.init(keyManagerFactory.getKeyManagers(), null,
                    new SecureRandom());
            return context;
        }
    }

    /**
     * Authenticate a user against RenvoZo service.
     * 
     * @param login
     *            address email or other login
     * @param token
     *            OTP
     * @return authentication result as a JSON object
     */
    public JSONObject authenticate(final String login, final String token) {
        Client client = null;
        try {
            // A new client per call is built from the shared configuration and pool, and closed in
            // the finally block, where close errors are ignored.
            client = JerseyClientBuilder.newClient(config);

            // Sends a GET with action, service id, login, token and format as query parameters and
            // asks for a JSON response.
            Response response = client.target(baseUrl)
                    .queryParam("action", "authenticateExtended")
                    .queryParam("serviceId", serviceId)
                    .queryParam("userId", login).queryParam("token", token)
                    .queryParam("format", "json").request("application/json")
                    .get(Response.class);

            return getJsonObject(response);
        } finally {
            if (client != null) {
                try {
                    client.close();
                } catch (Exception e) {
                }
            }

        }
    }

    /**
     * Authenticate a user against RenvoZo service and
     * compare the RC with the good one.
     * 
     * @param login
     *            address email or other login
     * @param token
     *            OTP
     * @return {@link Boolean#TRUE} when the authentication succeeded
     *         otherwise {@link Boolean#FALSE}
     */
    public Boolean authorize(final String login, final String token) {
        JSONObject result = authenticate(login, token);
        // A null result, from a non-successful status or an unparseable body, is treated as a
        // failed login.
        if (result != null && RESULT_CODE_OK.equals(result.get("err"))) {
            filterLogger.info(String.format(
                    "Login by '%s' - succeeded", login));
            return Boolean.TRUE;
        } else {
            // The whole parsed reply, or null, is logged alongside the login.
            filterLogger
                    .info(String
                            .format("Login by '%s' - failed with result '%s'",
                                    login, result));
            return Boolean.FALSE;
        }
    }

    private JSONObject getJsonObject(Response response) {
        try {
            if (response == null || response.getStatusInfo() == null
                    || response.getStatusInfo().getFamily() != Response.Status.Family.SUCCESSFUL) {
                // For a response with status info, the numeric status code, such as 500, is
                // logged; otherwise "UNKNOWN".
                String status = response.getStatusInfo() == null ? "UNKNOWN"
                        : String.valueOf(response.getStatusInfo()
                                .getStatusCode());
                filterLogger.severe("RenvoZo API Error with response status code: "
                        + status);
                return null;
            } else {
                try {
                    return JSONObject.class.cast(new JSONParser()
                            .parse(response.readEntity(String.class)));
                } catch (ParseException e) {
                    /* NOP */
                }
            }
            // Reached when the body is not valid JSON, since the ParseException is swallowed
            // above.
            return null;
        } finally {
            // Closing the response in every case releases its pooled connection for later calls.
            if (response != null) {
                try {
                    response.close();
                } catch (Exception e) {
                }
            }
        }
    }

}
