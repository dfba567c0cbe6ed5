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
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Authenticates users against the renvozo.com REST API, using a client
 * certificate.
 */
public class RenvoZoRestAuthenticator {

  /**
   * The name to use, if you provide no <b>logger</b>
   */
  public static final String DEFAULT_LOGGER_NAME = RenvoZoRestAuthenticator.class.getName();

  /**
   * Used when renvozo.base.url is absent from the properties; every request goes to this single
   * endpoint, with the action chosen by query parameter.
   */
  private static final String RENVOZO_DEFAULT_BASE_URL = "https://api.myinwebo.com/FS";
  private final Logger filterLogger;
  public static final String RESULT_CODE_OK = "OK";
  private static final String HTTP = "http";
  private static final String HTTPS = "https";
  private final String baseUrl;
  private final ClientConfig config;
  private final Long serviceId;

  /**
   * Create a new instance of this class, using the provided options.
   * 'renvozo.base.url' is optional.

   * @param properties
   *          the options for the renvozo-authenticator
   * @throws Exception
   */
  public RenvoZoRestAuthenticator(final Properties properties) throws Exception {
    // A null logger makes the two-argument constructor fall back to a logger named
    // DEFAULT_LOGGER_NAME.
    this(properties, null);
  }

  /**
   * Create a new instance of this class, using the provided options.
   * 
   * @param properties
   *          the options for the renvozo-authenticator
   * @param logger
   *          your logger, to customize the gathered logs, may be {@code null}
   *          (use {@link RenvoZoRestAuthenticator#DEFAULT_LOGGER_NAME} in this
   *          case)
   * @throws Exception
   */
  public RenvoZoRestAuthenticator(final Properties properties, final Logger logger) throws Exception {
    Objects.requireNonNull(properties);
    this.baseUrl = properties.getProperty(Property.BASE_URL.key(), RENVOZO_DEFAULT_BASE_URL);
    // The service id is required and must parse as a long; a missing key throws
    // NullPointerException, a non-numeric value throws NumberFormatException.
    this.serviceId = Long.valueOf(
        Objects.requireNonNull(properties.getProperty(Property.SERVICE_ID.key()), "'serviceId' cannot be null"));
    this.filterLogger = logger != null ? logger : Logger.getLogger(DEFAULT_LOGGER_NAME);
    // One pooled connection manager is built here and shared by every Client created per request.
    // Marking it shared keeps the pool open when each short-lived Client is closed. Both timeouts
    // are 30 s, i.e. 30000 ms as an int.
    this.config = new ClientConfig()
        .register(new LoggingFeature(this.filterLogger))
        .property(ApacheClientProperties.CONNECTION_MANAGER,
            connectionManager(
                Objects.requireNonNull(
                    properties.getProperty(Property.CERTIFICATE_PATH.key()), "'p12file' cannot be null"),
                Objects.requireNonNull(
                    properties.getProperty(Property.CERTIFICATE_PASSWORD.key()), "'p12password' cannot be null")))
        .property(ApacheClientProperties.CONNECTION_MANAGER_SHARED, true)
        .property(ClientProperties.READ_TIMEOUT, (int) TimeUnit.SECONDS.toMillis(30))
        .property(ClientProperties.CONNECT_TIMEOUT, (int) TimeUnit.SECONDS.toMillis(30))
        .connectorProvider(new ApacheConnectorProvider());
    // Must run after config is assigned, because it adds proxy properties to that same config.
    this.initProxy(properties);
  }

  /**
   * <h4>Push notification</h4>
   * <p>
   * Sends a Push notification and waits for the status.
   * </p>
   * <p>
   * When the notification is read and actioned by the user this method returns
   * {@code true}
   * </p>
   * 
   * @param login
   *          the name of the user to send the push information
   * @param timeout
   *          the maximum time to wait for the push action
   * @param unit
   *          the time unit of {@code timeout} argument (e.g. 5 seconds, 200
   *          millis, etc.)
   * @return {@code true}, if the user successfully logged in, otherwise
   *         {@code false}
   */
  public boolean authorizeByPush(final String login, final long timeout, final TimeUnit unit) {
    Objects.requireNonNull(login, "The parameter 'login' cannot be null");
    Objects.requireNonNull(unit, "The parameter 'unit' cannot be null");
    // sendPush yields null on any HTTP, parse or API error; a blank session id is treated the same
    // way, so no polling starts.
    String sessionId = this.sendPush(login);
    if (null != sessionId && !"".equals(sessionId.trim())) {
      // A fresh single-thread executor per call lets the polling job be abandoned once the
      // caller's timeout expires.
      ExecutorService executorService = Executors.newSingleThreadExecutor();
      try {
        // The timeout bounds the total wait over all polls, not a single request; each request
        // also has its own 30 s read timeout.
        Boolean result = executorService.submit(this.callablePush(sessionId, login)).get(timeout, unit);
        if (result) {
          this.filterLogger.info(String.format("Login by '%s' - succeeded", login));
          return true;
        }
        this.filterLogger.info(String.format("Login by '%s' - unauthorized", login));
      } catch (InterruptedException | ExecutionException e) {
        this.filterLogger.log(Level.SEVERE, String.format("Login by '%s' - failed: unexpected error", login), e);
      } catch (TimeoutException ignored) {
        this.filterLogger.info(
            String.format("Login by '%s' - failed: exceeded timeout of %d %s", login, timeout, unit)
        );
      } finally {
        // Gives the polling thread 800 ms to finish, then interrupts it, so the executor thread
        // does not outlive this call.
        executorService.shutdown();
        try {
          if (!executorService.awaitTermination(800, TimeUnit.MILLISECONDS)) {
            executorService.shutdownNow();
          }
        } catch (InterruptedException e) {
          // If interrupted while waiting, stop the executor at once instead of waiting longer.
          executorService.shutdownNow();
        }
      }
      // Reached on refusal, timeout or error; only an "OK" poll result returns true.
      return false;
    }
    this.filterLogger.info(String.format("Login by '%s' - failed to send push", login));
    return false;
  }

  /**
   * <h4>Http renvozo.com authentication</h4>
   * <p>
   * Authenticates a user.
   * </p>
   * 
   * @param login
   * @param token
   *          the user&lsquo;s given token
   * @return
   */
  public Boolean authorize(final String login, final String token) {
    JSONObject result = this.authenticate(login, token);
    // Success means the JSON field "err" equals "OK"; a null result, from a non-2xx status or
    // unparsable body, counts as unauthorized.
    if (result != null && RESULT_CODE_OK.equals(result.get("err"))) {
      this.filterLogger.info(String.format("Login by '%s' - succeeded", login));
      return Boolean.TRUE;
    }
    this.filterLogger
        .info(String.format("Login by '%s' - unauthorized with result '%s'", login, result));
    return Boolean.FALSE;
  }

  /**
   * Initial setting up a proxy (if needed).
   * 
   * @param properties
   *          contains all the proxy settings
   * 
   * @see {@link Property}
   */
  private void initProxy(final Properties properties) {
    String proxyHost = properties.getProperty(Property.PROXY_HOST.key());
    String proxyPort = properties.getProperty(Property.PROXY_PORT.key());
    String proxyUser = properties.getProperty(Property.PROXY_USER.key());
    String proxyPassword = properties.getProperty(Property.PROXY_PASSWORD.key());
    String proxyUri = properties.getProperty(Property.PROXY_URI.key());
    // Any value other than "true", ignoring case, gives false, so the proxy scheme defaults to
    // http.
    boolean https = Boolean.valueOf(properties.getProperty(Property.PROXY_HTTPS.key(), "false"));

    if (proxyHost != null && proxyPort != null) {
      StringBuilder uri = new StringBuilder();
      if (https) {
        uri.append(HTTPS);
      } else {
        uri.append(HTTP);
      }
      uri.append("://").append(proxyHost).append(":").append(proxyPort);
      this.config.property(ClientProperties.PROXY_URI, uri.toString());
      // Credentials are set only when both user and password are present; one alone is ignored.
      if (proxyUser != null && proxyPassword != null) {
        this.config.property(ClientProperties.PROXY_USERNAME, proxyUser)
            .property(ClientProperties.PROXY_PASSWORD, proxyPassword);
      }
    } else if (proxyUri != null) {
      this.config.property(ClientProperties.PROXY_URI, proxyUri);
      if (proxyUser != null && proxyPassword != null) {
        this.config.property(ClientProperties.PROXY_USERNAME, proxyUser)
            .property(ClientProperties.PROXY_PASSWORD, proxyPassword);
      }
    } else {
      this.filterLogger.info("no proxy configured");
    }
  }

  /**
   * Sets up the connection manager, using the given certificate for negotiating
   * SSL.
   * 
   * @param p12file
   *          path to the generated certificate, downloaded from the renvozo.com
   *          account, referenced by the {@code properties}
   * @param p12password
   *          the password for the certificate / key store
   * @return the created connection manager
   * @throws Exception
   */
  private PoolingHttpClientConnectionManager connectionManager(final String p12file, final String p12password)
      throws Exception {
    // The http scheme uses plain sockets; https uses the client-certificate SSL context, so the
    // certificate is loaded once, at construction.
    Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory>create()
        .register(HTTP, PlainConnectionSocketFactory.getSocketFactory())
        .register(HTTPS, new SSLConnectionSocketFactory(this.getContext(p12file, p12password)))
        .build();
    // All clients draw from this pool, so these limits cap concurrent requests across all calls on
    // this instance.
    PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager(socketFactoryRegistry);
    // Increase max total connection
    connectionManager.setMaxTotal(100);
    // Increase default max connection per route
    connectionManager.setDefaultMaxPerRoute(40);
    return connectionManager;
  }

  /**
   * Checks whether the given {@code certificateFile} path leads to a physical
   * file or a resource.
   * 
   * @param certificateFile
   *          the path to the certificate: may or may not point to a
   *          real file
   * @return an input stream of the certificate
   * @throws Exception
   */
  private InputStream getCertificateFile(final String certificateFile) throws Exception {
    // Tried in order: a filesystem path, a resource relative to this class's package, then a
    // resource from the class loader root. Returns null when none is found.
    if (Files.exists(Paths.get(certificateFile))) {
      return Files.newInputStream(Paths.get(certificateFile));
    }
    InputStream inputStream = RenvoZoRestAuthenticator.class.getResourceAsStream(certificateFile);
    if (inputStream == null) {
      inputStream = RenvoZoRestAuthenticator.class.getClassLoader().getResourceAsStream(certificateFile);
    }
    return inputStream;
  }

  /**
   * Returns the SSL context based on the given certificate and the certificate
   * password
   * 
   * @param certificateFile
   *          path to the generated certificate, downloaded from the renvozo.com
   *          account, referenced by the {@code properties}
   * @param certPassword
   *          the password for the certificate / key store
   * @return the created SSL context
   * @throws Exception
   */
  private SSLContext getContext(final String certificateFile, final String certPassword) throws Exception {
    // The same password unlocks both the PKCS12 store and the private key inside it.
    KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("SunX509");
    KeyStore keyStore = KeyStore.getInstance("PKCS12");

    // Load client certificate
    try (InputStream is = this.getCertificateFile(certificateFile)) {
		keyStore.load(is, certPassword.toCharArray());
		
		keyManagerFactory.init(keyStore, certPassword.toCharArray());
    
		SSLContext context = SSLContext.getInstance("TLS");
		// Null trust managers make the context verify the server with the JVM's default trust
		// store; only the key managers are custom.
		context.init(keyManagerFactory.getKeyManagers(), null, new SecureRandom());
    
		return context;
    }
  }

  /**
   * Checks, if the user finally submitted the push.
   * <p>
   * After sending the authentication request to the backend, this method
   * returns the status of the push action. If still waiting for the user&lsquo;s
   * acceptance the API will return &quot;<em>NOK:WAITING</em>&quot;.
   * </p>
   * <p>
   * When the notification is read and actioned by the end user the API returns
   * &quot;<em>OK</em>&quot;
   * </p>
   * 
   * @param login
   *          the name of the user to send the push information
   * @param sessionId
   *          from the previous request
   * @return
   */
  @SuppressWarnings("resource")
  private JSONObject checkPush(final String login, final String sessionId) {
    // Performs one status request; repeated polling is done by callablePush.
    Objects.requireNonNull(login, "The parameter 'login' cannot be null");
    Objects.requireNonNull(sessionId, "The parameter 'sessionId' cannot be null");
    Client client = null;
    try {
      // A new Client per request is closed in finally; pooled connections survive because the
      // manager is shared.
      client = JerseyClientBuilder.newClient(this.config);
      Response response = client
          .target(this.baseUrl)
          .queryParam("action", "checkPushResult")
          .queryParam("serviceId", this.serviceId)
          .queryParam("userId", login)
          .queryParam("sessionId", sessionId)
          .queryParam("format", "json")
          .request("application/json")
          .get(Response.class);
      // getJsonObject closes the response on every path.
      return this.getJsonObject(response);
    } finally {
      if (client != null) {
        try {
          client.close();
        } catch (Exception ignored) {
          // ignore
        }
      }
    }
  }

  /**
   * <h4>Push notification</h4>
   * <p>
   * The renvozo API pushes a notification to the given user&lsquo;s mobile
   * application.
   * </p>
   * 
   * @param login
   *          the name of the user to send the push information
   * @return {@code null} on error, otherwise a session-identifier to be used
   *         for {@link #checkPush(String, String)}
   */
  @SuppressWarnings("resource")
  private String sendPush(String login) {
    Objects.requireNonNull(login, "The parameter 'login' cannot be null");
    Client client = null;
    try {
      client = JerseyClientBuilder.newClient(this.config);
      Response response = client
          .target(this.baseUrl)
          .queryParam("action", "pushAuthenticate")
          .queryParam("serviceId", this.serviceId)
          .queryParam("userId", login)
          .queryParam("format", "json")
          .request("application/json")
          .get(Response.class);
      JSONObject result = this.getJsonObject(response);
      if (result != null && RESULT_CODE_OK.equals(result.get("err"))) {
        // A JSON body with no sessionId key still yields a non-null string here.
        return String.valueOf(result.get("sessionId"));
      }
      return null;
    } finally {
      if (client != null) {
        try {
          client.close();
        } catch (Exception ignored) {
          // ignore
        }
      }
    }
  }

  /**
   * Creates the callable job for {@link #authorizeByPush(String, long, TimeUnit)}
   * 
   * @param sessionId
   *          that was returned by {@link #sendPush(String)}
   * @param login
   *          the name of the user to send the push information
   * @return the callable object, in order to perform checking sequential
   *         repeatedly
   */
  private Callable<Boolean> callablePush(final String sessionId, final String login) {
    return new Callable<Boolean>() {

      @Override
      public Boolean call() {
        // Polls back to back while the API reports "NOK:WAITING"; any other err value, a failed
        // request, or the interrupt from shutdownNow after the caller's get timeout ends the loop.
        JSONObject result = checkPush(login, sessionId);
        while (result != null && "NOK:WAITING".equals(result.get("err"))
            && !Thread.currentThread().isInterrupted()) {
          // poll again while authentication is pending
          result = checkPush(login, sessionId);
        }
        // Only "OK" is a success; any other final err value yields false.
        return result != null && RESULT_CODE_OK.equals(result.get("err"));
      }
    };
  }

  /**
   * <h4>Http renvozo.com authentication</h4>
   * <p>
   * Authenticates a user.
   * </p>
   * 
   * @param login
   * @param token
   *          the user&lsquo;s given token
   * @return
   */
  @SuppressWarnings("resource")
  private JSONObject authenticate(String login, String token) {
    Objects.requireNonNull(login, "The parameter 'login' cannot be null");
    Objects.requireNonNull(token, "The parameter 'token' cannot be null");
    Client client = null;
    try {
      client = JerseyClientBuilder.newClient(this.config);
      Response response = client
          .target(this.baseUrl)
          .queryParam("action", "authenticateExtended")
          .queryParam("serviceId", this.serviceId)
          .queryParam("userId", login)
          .queryParam("token", token)
          .queryParam("format", "json")
          .request("application/json")
          .get(Response.class);
      return this.getJsonObject(response);
    } finally {
      if (client != null) {
        try {
          client.close();
        } catch (Exception ignored) {
          // ignore
        }
      }
    }
  }

  /**
   * Handles the given response and returns the JSON object.
   * 
   * @param response
   *          has to be closed in any case!
   * @return null on error, other wise the JSON response
   */
  private JSONObject getJsonObject(final Response response) {
    // The response is closed in finally on every path, including parse failure and non-2xx status.
    try {
      if (response != null && response.getStatusInfo() != null
          && response.getStatusInfo().getFamily() == Response.Status.Family.SUCCESSFUL) {
        try {
          // A body that parses but is not a JSON object throws ClassCastException, which is not
          // caught here.
          return JSONObject.class.cast(new JSONParser().parse(response.readEntity(String.class)));
        } catch (ParseException ignored) {
          // ignore
        }
      } else {
        // Logs the HTTP status code, or UNKNOWN when there is no response or status.
        Response.StatusType statusInfo = response != null ? response.getStatusInfo() : null;
        String status = statusInfo == null ? "UNKNOWN" : String.valueOf(response.getStatusInfo().getStatusCode());
        this.filterLogger.severe(String.format("RenvoZo API Error with response status code: %s", status));
      }
      // Callers cannot tell a parse failure from an HTTP error; both return null.
      return null;
    } finally {
      if (response != null) {
        try {
          response.close();
        } catch (Exception ignored) {
          // ignore
        }
      }
    }
  }
}
