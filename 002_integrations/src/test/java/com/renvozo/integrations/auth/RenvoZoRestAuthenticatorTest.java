/*
 * Tests RenvoZoRestAuthenticator on its own against one RenvoZoApiStub and one authenticating
 * LittleProxy server, both started once for the class. authorize is checked for right, wrong and
 * unknown credentials and for an error status. authorizeByPush is checked for an approval, a
 * refusal and a timeout, and the proxy tests cover both ways of naming a proxy. The proxied
 * counter is static and shared by all tests, so each proxy test compares it with the value read
 * before its own call.
 */
package com.renvozo.integrations.auth;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renvozo.stub.RenvoZoApiStub;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.HttpRequest;

import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.littleshoot.proxy.HttpFilters;
import org.littleshoot.proxy.HttpFiltersAdapter;
import org.littleshoot.proxy.HttpFiltersSourceAdapter;
import org.littleshoot.proxy.HttpProxyServer;
import org.littleshoot.proxy.ProxyAuthenticator;
import org.littleshoot.proxy.impl.DefaultHttpProxyServer;

public class RenvoZoRestAuthenticatorTest {

  private static RenvoZoApiStub api;
  private static HttpProxyServer proxy;
  private static final AtomicInteger proxied = new AtomicInteger();

  @BeforeClass
  public static void start() throws Exception {
    // alice approves her push after a delay and bob refuses his; carol approves too, but her delay
    // is ten times alice's and the test waits only 300 ms for her.
    Properties users = new Properties();
    users.setProperty("serviceId", "4242");
    users.setProperty("user.alice.token", "123456");
    users.setProperty("user.alice.push", "approve");
    users.setProperty("user.alice.pushDelay", "300");
    users.setProperty("user.bob.token", "654321");
    users.setProperty("user.bob.push", "refuse");
    users.setProperty("user.carol.token", "111111");
    users.setProperty("user.carol.push", "approve");
    users.setProperty("user.carol.pushDelay", "3000");
    api = RenvoZoApiStub.start(0, users);
    proxy = DefaultHttpProxyServer.bootstrap().withPort(0)
        .withProxyAuthenticator(new ProxyAuthenticator() {
          @Override
          public boolean authenticate(final String user, final String password) {
            return "proxyuser".equals(user) && "proxypass".equals(password);
          }

          @Override
          public String getRealm() {
            return null;
          }
        })
        .withFiltersSource(new HttpFiltersSourceAdapter() {
          @Override
          public HttpFilters filterRequest(final HttpRequest request, final ChannelHandlerContext ctx) {
            // Only requests whose target starts with localhost:, the host:port form, are counted,
            // so other requests through the proxy do not move the counter.
            if (request.getUri().startsWith("localhost:")) {
              proxied.incrementAndGet();
            }
            return new HttpFiltersAdapter(request, ctx);
          }
        })
        .start();
  }

  @AfterClass
  public static void stop() {
    proxy.stop();
    api.stop();
  }

  private static Properties settings() {
    Properties properties = new Properties();
    properties.setProperty(Property.BASE_URL.key(), api.baseUrl());
    properties.setProperty(Property.SERVICE_ID.key(), "4242");
    properties.setProperty(Property.CERTIFICATE_PATH.key(), System.getProperty("stub.keys") + "/client.p12");
    properties.setProperty(Property.CERTIFICATE_PASSWORD.key(), "clientpass");
    return properties;
  }

  @Test
  public void authorizeChecksTheTokenWithTheApi() throws Exception {
    RenvoZoRestAuthenticator authenticator = new RenvoZoRestAuthenticator(settings());
    assertTrue(authenticator.authorize("alice", "123456"));
    assertFalse(authenticator.authorize("alice", "000000"));
    // An unknown login gives false, as a wrong token does, rather than an exception.
    assertFalse(authenticator.authorize("nobody", "123456"));
  }

  @Test
  public void authorizeIsFalseOnAnErrorStatus() throws Exception {
    Properties properties = settings();
    // Replacing /FS in the base URL points the call at a path the stub does not serve; authorize
    // must answer false instead of throwing.
    properties.setProperty(Property.BASE_URL.key(), api.baseUrl().replace("/FS", "/missing"));
    assertFalse(new RenvoZoRestAuthenticator(properties).authorize("alice", "123456"));
  }

  @Test
  public void authorizeByPushWaitsForTheAnswer() throws Exception {
    RenvoZoRestAuthenticator authenticator = new RenvoZoRestAuthenticator(settings());
    assertTrue(authenticator.authorizeByPush("alice", 10, TimeUnit.SECONDS));
    assertFalse(authenticator.authorizeByPush("bob", 10, TimeUnit.SECONDS));
    // With the wait cut to 300 ms, carol's approval cannot arrive in time, so the result is false,
    // as for bob's refusal.
    assertFalse(authenticator.authorizeByPush("carol", 300, TimeUnit.MILLISECONDS));
    // after a timeout the polling thread stops, before carol's answer comes
    Thread.sleep(300);
    // Walks every live thread's stack and fails on any frame from a nested or anonymous class of
    // RenvoZoRestAuthenticator, whose names contain $.
    for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
      for (StackTraceElement element : stack) {
        assertFalse(element.getClassName().startsWith(RenvoZoRestAuthenticator.class.getName() + "$"));
      }
    }
  }

  @Test
  public void proxyByHostAndPortCarriesTheRequest() throws Exception {
    Properties properties = settings();
    properties.setProperty(Property.PROXY_HOST.key(), "localhost");
    properties.setProperty(Property.PROXY_PORT.key(), String.valueOf(proxy.getListenAddress().getPort()));
    properties.setProperty(Property.PROXY_USER.key(), "proxyuser");
    properties.setProperty(Property.PROXY_PASSWORD.key(), "proxypass");
    // Read before the call because proxied still holds counts from earlier tests.
    int before = proxied.get();
    assertTrue(new RenvoZoRestAuthenticator(properties).authorize("alice", "123456"));
    assertTrue(proxied.get() > before);
  }

  @Test
  public void proxyByUriCarriesTheRequest() throws Exception {
    Properties properties = settings();
    // Here the proxy is named by one URI instead of host and port, with the same credentials.
    properties.setProperty(Property.PROXY_URI.key(), "http://localhost:" + proxy.getListenAddress().getPort());
    properties.setProperty(Property.PROXY_USER.key(), "proxyuser");
    properties.setProperty(Property.PROXY_PASSWORD.key(), "proxypass");
    int before = proxied.get();
    assertTrue(new RenvoZoRestAuthenticator(properties).authorize("alice", "123456"));
    assertTrue(proxied.get() > before);
  }
}
