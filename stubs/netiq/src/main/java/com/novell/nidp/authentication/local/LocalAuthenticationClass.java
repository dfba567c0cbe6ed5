/*
 * Stand-in for NetIQ Access Manager, the host program that loads the login class: for tests and
 * examples only, with just the members that the module calls.
 */
package com.novell.nidp.authentication.local;

import com.novell.nidp.NIDPPrincipal;
import com.novell.nidp.NIDPSession;
import com.novell.nidp.NIDPSessionData;
import com.novell.nidp.common.authority.PasswordExpiredException;
import com.novell.nidp.common.authority.PasswordExpiringException;
import com.novell.nidp.common.authority.UserAuthority;
import com.novell.nidp.common.authority.ldap.LDAPPrincipal;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A login class of the host. The host builds it with its properties and user stores, then for
 * each request calls initializeRequest and authenticate, and reads back the page to show, the
 * principal or the error.
 */
public abstract class LocalAuthenticationClass {

    protected PageToShow m_PageToShow;
    protected HttpServletRequest m_Request;

    private final Properties properties;
    private final ArrayList<UserAuthority> userStores;
    private boolean firstCallAfterPrevMethod;
    private String returnUrl;
    private String userId;
    private String userErrorMsg;
    private NIDPPrincipal principal;

    public LocalAuthenticationClass(final Properties props, final ArrayList<UserAuthority> uStores) {
        this.properties = props;
        this.userStores = uStores;
    }

    /**
     * @param following true when this is the first call after the previous login method, so
     *            nothing has been posted to this class yet
     * @param url the URL to return to after the login, or null
     */
    public void initializeRequest(final HttpServletRequest request, final HttpServletResponse response,
            final NIDPSession session, final NIDPSessionData data, final boolean following, final String url) {
        m_Request = request;
        m_PageToShow = null;
        firstCallAfterPrevMethod = following;
        returnUrl = url;
    }

    /** The host runs the login class for the request given to initializeRequest. */
    public int authenticate() {
        return doAuthenticate();
    }

    protected abstract int doAuthenticate();

    public PageToShow getPageToShow() {
        return m_PageToShow;
    }

    protected boolean isFirstCallAfterPrevMethod() {
        return firstCallAfterPrevMethod;
    }

    public String getProperty(final String name) {
        return properties.getProperty(name);
    }

    protected String getReturnURL() {
        return returnUrl;
    }

    /** @return the request of an IdP-initiated login, when a target was passed in, or null */
    protected AuthnRequest getAuthnRequest() {
        String target = m_Request.getParameter("target");
        return target == null ? null : new AuthnRequest(target);
    }

    protected void setUserId(final String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    protected void setErrorMsg(final String errkey, final String value) {
        userErrorMsg = errkey + ": " + value;
    }

    protected void setErrorMsg(final String mainKey, final String errkey, final String value) {
        userErrorMsg = mainKey + " " + errkey + ": " + value;
    }

    public String getUserErrorMsg() {
        return userErrorMsg;
    }

    /** A failed attempt authenticates nobody. */
    protected void setFailure() {
        principal = null;
    }

    protected void setPrincipal(final NIDPPrincipal principal) {
        this.principal = principal;
    }

    public NIDPPrincipal getPrincipal() {
        return principal;
    }

    /** The host adds the directory credentials of the principal to the session; none are kept here. */
    protected void addLDAPCredentials() {
    }

    /** @return the assertion query set in the property "Query" (a user id with * wildcards), or null */
    protected String checkForQuery() {
        return getProperty("Query");
    }

    /** @param name an escaped user id */
    protected NIDPPrincipal[] findPrincipals(final String name) {
        return findPrincipals(id -> escapeName(id).equals(name));
    }

    protected NIDPPrincipal[] findPrincipalsByQuery(final String query) {
        List<String> parts = new ArrayList<>();
        for (String part : query.split("\\*", -1)) {
            parts.add(Pattern.quote(part));
        }
        Pattern pattern = Pattern.compile(String.join(".*", parts));
        return findPrincipals(id -> pattern.matcher(id).matches());
    }

    private NIDPPrincipal[] findPrincipals(final Predicate<String> matches) {
        List<NIDPPrincipal> found = new ArrayList<>();
        for (UserAuthority store : userStores) {
            for (String id : store.getUserIds()) {
                if (matches.test(id)) {
                    found.add(new LDAPPrincipal(id));
                }
            }
        }
        return found.toArray(new NIDPPrincipal[0]);
    }

    /** Escapes the characters that a directory search filter gives a meaning to. */
    protected String escapeName(final String name) {
        return name.replace("\\", "\\5c").replace("*", "\\2a").replace("(", "\\28").replace(")", "\\29");
    }

    /**
     * Checks the password in the user stores and sets the principal when it is right.
     *
     * @return false when no store has the user with this password
     */
    protected boolean authenticateWithPassword(final String userId, final String password)
            throws PasswordExpiringException, PasswordExpiredException {
        for (UserAuthority store : userStores) {
            UserAuthority.PasswordState state = store.checkPassword(userId, password);
            if (state == UserAuthority.PasswordState.EXPIRED) {
                throw new PasswordExpiredException();
            }
            if (state != null) {
                setPrincipal(new LDAPPrincipal(userId));
                if (state == UserAuthority.PasswordState.EXPIRING) {
                    throw new PasswordExpiringException();
                }
                return true;
            }
        }
        return false;
    }
}
