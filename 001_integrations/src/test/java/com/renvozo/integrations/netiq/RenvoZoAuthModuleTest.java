/*
 * Tests the NetIQ login class RenvoZoAuthModule and the RenvoZoRestAuthenticator it uses, against
 * a RenvoZoApiStub started once for the class and stopped after it. Each module test builds a
 * module from settings() and one or more UserAuthority stores. It drives the module through
 * request(), which calls initializeRequest and then authenticate, and checks the return code, the
 * page to show, the principal and the error text. A module keeps state between calls on one
 * instance, and pendingErrorIsShownOnce depends on that, so tests that need a clean start build a
 * new module.
 */
package com.renvozo.integrations.netiq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.novell.nidp.NIDPPrincipal;
import com.novell.nidp.NIDPSession;
import com.novell.nidp.NIDPSessionData;
import com.novell.nidp.common.authority.UserAuthority;
import com.novell.nidp.common.authority.UserAuthority.PasswordState;
import com.novell.nidp.common.authority.ldap.LDAPPrincipal;
import com.renvozo.integrations.auth.Property;
import com.renvozo.integrations.auth.RenvoZoRestAuthenticator;
import com.renvozo.stub.RenvoZoApiStub;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.HttpRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.higgins.sts.api.IUsernameToken;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.littleshoot.proxy.HttpFilters;
import org.littleshoot.proxy.HttpFiltersAdapter;
import org.littleshoot.proxy.HttpFiltersSourceAdapter;
import org.littleshoot.proxy.HttpProxyServer;
import org.littleshoot.proxy.ProxyAuthenticator;
import org.littleshoot.proxy.impl.DefaultHttpProxyServer;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class RenvoZoAuthModuleTest {

    private static RenvoZoApiStub api;

    @BeforeClass
    public static void start() throws Exception {
        // The stub knows alice, anna and dave with their tokens and is given service id 4242, the
        // same value settings() sends; dave is in no store, which
        // failedPostShowsThePageWithoutPrincipal relies on.
        Properties users = new Properties();
        users.setProperty("serviceId", "4242");
        users.setProperty("user.alice.token", "123456");
        users.setProperty("user.anna.token", "222222");
        users.setProperty("user.dave.token", "444444");
        api = RenvoZoApiStub.start(0, users);
    }

    @AfterClass
    public static void stop() {
        api.stop();
    }

    /**
     * Holds the four settings every authenticator here is built with;
     * missingRequiredSettingFailsConstruction removes three of them one at a time, so a new
     * required key has to be added here as well.
     */
    private static Properties settings() {
        Properties properties = new Properties();
        properties.setProperty(Property.BASE_URL.key(), api.baseUrl());
        properties.setProperty(Property.SERVICE_ID.key(), "4242");
        // The stub.keys system property must name the directory holding client.p12; if it is
        // unset, string concatenation yields the path null/client.p12.
        properties.setProperty(Property.CERTIFICATE_PATH.key(), System.getProperty("stub.keys") + "/client.p12");
        properties.setProperty(Property.CERTIFICATE_PASSWORD.key(), "clientpass");
        return properties;
    }

    /**
     * Every user gets the password secret in state VALID; stsLoginChecksTheStorePassword relies on
     * that password and adds users in other states itself.
     */
    private static UserAuthority store(final String... users) {
        UserAuthority store = new UserAuthority();
        for (String user : users) {
            store.addUser(user, "secret", PasswordState.VALID);
        }
        return store;
    }

    private static RenvoZoAuthModule module(final Properties properties, final UserAuthority... stores)
            throws Exception {
        // The stores go in as a new ArrayList in the given order; the same user in two stores, as
        // in failedPostShowsThePageWithoutPrincipal, makes even a valid token fail.
        return new RenvoZoAuthModule(properties, new ArrayList<>(Arrays.asList(stores)));
    }

    /** Runs one request the way the host does; user and token are posted when not null. */
    private static int request(final RenvoZoAuthModule module, final boolean following, final String user,
            final String token, final String option) {
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/nidp/app/login");
        if (user != null) {
            request.setParameter("Ecom_User_ID", user);
            request.setParameter("Ecom_Password", token);
        }
        if (option != null) {
            request.setParameter("option", option);
        }
        module.initializeRequest(request, new MockHttpServletResponse(), new NIDPSession(), new NIDPSessionData(),
                following, null);
        return module.authenticate();
    }

    @Test
    public void authenticatorGivesTheApiAnswer() throws Exception {
        RenvoZoRestAuthenticator authenticator = new RenvoZoRestAuthenticator(settings());
        // authenticate hands back the API's answer as a map whose err entry is OK for a good
        // token, while authorize gives true for the right token and false for a wrong one.
        assertEquals("OK", authenticator.authenticate("alice", "123456").get("err"));
        assertTrue(authenticator.authorize("alice", "123456"));
        assertFalse(authenticator.authorize("alice", "000000"));

        Properties classpath = settings();
        // A relative path, keys/client.p12, must load the certificate as well as the absolute path
        // under stub.keys.
        classpath.setProperty(Property.CERTIFICATE_PATH.key(), "keys/client.p12");
        assertTrue(new RenvoZoRestAuthenticator(classpath).authorize("alice", "123456"));
    }

    @Test
    public void missingRequiredSettingFailsConstruction() {
        // BASE_URL is not among these three, so the test makes no claim about it; each removal
        // must throw a NullPointerException whose message ends with cannot be null.
        for (Property required : Arrays.asList(Property.SERVICE_ID, Property.CERTIFICATE_PATH,
                Property.CERTIFICATE_PASSWORD)) {
            Properties properties = settings();
            properties.remove(required.key());
            assertTrue(assertThrows(NullPointerException.class, () -> new RenvoZoRestAuthenticator(properties))
                    .getMessage().endsWith("cannot be null"));
        }
    }

    @Test
    public void proxyByHostAndPortCarriesTheRequest() throws Exception {
        AtomicInteger proxied = new AtomicInteger();
        // The proxy asks for any free port, admits only proxyuser with proxypass, and counts every
        // request it filters, so a count above zero shows the authenticator's call went through
        // it.
        HttpProxyServer proxy = DefaultHttpProxyServer.bootstrap().withPort(0)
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
                        proxied.incrementAndGet();
                        return new HttpFiltersAdapter(request, ctx);
                    }
                })
                .start();
        try {
            Properties properties = settings();
            properties.setProperty(Property.PROXY_HOST.key(), "localhost");
            properties.setProperty(Property.PROXY_PORT.key(), String.valueOf(proxy.getListenAddress().getPort()));
            properties.setProperty(Property.PROXY_USER.key(), "proxyuser");
            properties.setProperty(Property.PROXY_PASSWORD.key(), "proxypass");
            assertTrue(new RenvoZoRestAuthenticator(properties).authorize("alice", "123456"));
            assertTrue(proxied.get() > 0);
        } finally {
            // Stopped in finally so a failed assertion does not leave the proxy listening.
            proxy.stop();
        }
    }

    @Test
    public void firstCallShowsTheLoginPage() throws Exception {
        RenvoZoAuthModule module = module(settings(), store("alice"));
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/nidp/app/login");
        request.setParameter("target", "https://sp.example/app");
        request.setParameter("Ecom_User_ID", "alice");
        module.initializeRequest(request, new MockHttpServletResponse(), new NIDPSession(), new NIDPSessionData(),
                true, "https://idp.example/return");
        // 6 is the code these tests pair with a shown page. The default alias renvozo, from
        // BOOKMARK_ALIAS, appears on the request and among the page attributes; url, target and
        // username come from the return URL, the target parameter and Ecom_User_ID.
        assertEquals(6, module.authenticate());
        assertEquals("renvozo", request.getAttribute("renvoZoBrowserAlias"));
        assertEquals("renvoZoLoginPage", module.getPageToShow().getJSP());
        Map<String, Object> attributes = module.getPageToShow().getAttributes();
        assertEquals("renvozo", attributes.get("renvoZoBrowserAlias"));
        assertEquals("https://idp.example/return", attributes.get("url"));
        assertEquals("https://sp.example/app", attributes.get("target"));
        assertEquals("alice", attributes.get("username"));

        // JSP overrides the page name; BOOKMARK_ALIAS is written with its full package because the
        // imported Property is the auth one. With no target parameter the attribute is absent, not
        // null.
        Properties properties = settings();
        properties.setProperty("JSP", "customLogin");
        properties.setProperty(com.renvozo.integrations.netiq.Property.BOOKMARK_ALIAS.key(), "myAlias");
        module = module(properties, store("alice"));
        assertEquals(6, request(module, true, null, null, null));
        assertEquals("customLogin", module.getPageToShow().getJSP());
        attributes = module.getPageToShow().getAttributes();
        assertEquals("myAlias", attributes.get("renvoZoBrowserAlias"));
        assertEquals("http://localhost/nidp/app/login", attributes.get("url"));
        assertFalse(attributes.containsKey("target"));
    }

    @Test
    public void pendingErrorIsShownOnce() throws Exception {
        RenvoZoAuthModule module = module(settings(), store("alice"));
        // The wrong token is posted with following false and no option, and that page has no
        // loginError. The next request on the same module shows alice's error once and the one
        // after shows none, so the pending error lives on the module instance.
        assertEquals(6, request(module, false, "alice", "000000", null));
        assertFalse(module.getPageToShow().getAttributes().containsKey("loginError"));
        assertEquals(6, request(module, true, null, null, "credential"));
        assertEquals("NIDPMAIN.125 NIDPMAIN.1528: alice", module.getPageToShow().getAttributes().get("loginError"));
        assertEquals(6, request(module, true, null, null, "credential"));
        assertFalse(module.getPageToShow().getAttributes().containsKey("loginError"));
    }

    @Test
    public void postedTokenLogsTheUserIn() throws Exception {
        RenvoZoAuthModule module = module(settings(), store("alice"));
        // 0 is the code these tests pair with a logged-in user; the principal is an LDAPPrincipal
        // for the store's alice.
        assertEquals(0, request(module, false, "alice", "123456", "credential"));
        assertTrue(module.getPrincipal() instanceof LDAPPrincipal);
        assertEquals("alice", module.getPrincipal().getUserIdentifier());
    }

    @Test
    public void failedPostShowsThePageWithoutPrincipal() throws Exception {
        RenvoZoAuthModule module = module(settings(), store("alice"));
        // An empty token gives a different message, read from getUserErrorMsg rather than the
        // page, and it names no user.
        assertEquals(6, request(module, false, "alice", "", "credential"));
        assertNull(module.getPrincipal());
        assertEquals("NIDPMAIN.125: NIDPMAIN.1527", module.getUserErrorMsg());

        // A wrong token for alice and a valid token for dave, who is in no store, give the same
        // NIDPMAIN.1528 message with the login appended, so the page cannot tell the two cases
        // apart.
        assertEquals(6, request(module, false, "alice", "000000", "credential"));
        assertNull(module.getPrincipal());
        assertEquals("NIDPMAIN.125 NIDPMAIN.1528: alice", module.getPageToShow().getAttributes().get("loginError"));

        assertEquals(6, request(module, false, "dave", "444444", "credential"));
        assertNull(module.getPrincipal());
        assertEquals("NIDPMAIN.125 NIDPMAIN.1528: dave", module.getPageToShow().getAttributes().get("loginError"));

        // With alice in two stores her valid token still fails, this time with NIDPMAIN.1529.
        module = module(settings(), store("alice"), store("alice"));
        assertEquals(6, request(module, false, "alice", "123456", "credential"));
        assertNull(module.getPrincipal());
        assertEquals("NIDPMAIN.125 NIDPMAIN.1529: alice", module.getPageToShow().getAttributes().get("loginError"));
    }

    @Test
    public void assertionQueryFindsThePrincipal() throws Exception {
        Properties properties = settings();
        // With Query set, the principal lookup follows the pattern. ali* matches only alice and
        // logs her in. a* matches alice and anna and fails with NIDPMAIN.1531, and z* matches
        // nobody and fails with NIDPMAIN.1530; both failure messages append the query, not the
        // login.
        properties.setProperty("Query", "ali*");
        RenvoZoAuthModule module = module(properties, store("alice", "anna"));
        assertEquals(0, request(module, false, "alice", "123456", "credential"));
        assertEquals("alice", module.getPrincipal().getUserIdentifier());

        properties.setProperty("Query", "a*");
        module = module(properties, store("alice", "anna"));
        assertEquals(6, request(module, false, "alice", "123456", "credential"));
        assertEquals("NIDPMAIN.125 NIDPMAIN.1531: a*", module.getPageToShow().getAttributes().get("loginError"));

        properties.setProperty("Query", "z*");
        module = module(properties, store("alice", "anna"));
        assertEquals(6, request(module, false, "alice", "123456", "credential"));
        assertEquals("NIDPMAIN.125 NIDPMAIN.1530: z*", module.getPageToShow().getAttributes().get("loginError"));
    }

    @Test
    public void stsLoginChecksTheStorePassword() throws Exception {
        // anna's password is EXPIRING and erin's EXPIRED. The STS path accepts VALID and EXPIRING,
        // but refuses EXPIRED and a wrong password by returning null instead of throwing; each
        // null case builds a new module over the same store.
        UserAuthority store = store("alice");
        store.addUser("anna", "secret", PasswordState.EXPIRING);
        store.addUser("erin", "secret", PasswordState.EXPIRED);
        RenvoZoAuthModule module = module(settings(), store);
        assertEquals("alice", sts(module, "alice", "secret").getUserIdentifier());
        assertEquals("anna", sts(module, "anna", "secret").getUserIdentifier());
        assertNull(sts(module(settings(), store), "erin", "secret"));
        assertNull(sts(module(settings(), store), "alice", "wrong"));
    }

    private static NIDPPrincipal sts(final RenvoZoAuthModule module, final String user, final String password) {
        IUsernameToken token = new IUsernameToken() {
            @Override
            public String getUsername() {
                return user;
            }

            @Override
            public String getPassword() {
                return password;
            }
        };
        // The lookup function hands out the token only when asked for IUsernameToken and null for
        // any other type.
        return module.handleSTSAuthentication(type -> type == IUsernameToken.class ? token : null);
    }
}
