package com.renvozo.integrations.netiq;

import com.renvozo.integrations.auth.RenvoZoRestAuthenticator;
import com.novell.nidp.NIDPPrincipal;
import com.novell.nidp.NIDPSession;
import com.novell.nidp.NIDPSessionData;
import com.novell.nidp.authentication.local.LocalAuthenticationClass;
import com.novell.nidp.authentication.local.PageToShow;
import com.novell.nidp.authentication.local.STSAuthenticationClass;
import com.novell.nidp.common.authority.PasswordExpiredException;
import com.novell.nidp.common.authority.PasswordExpiringException;
import com.novell.nidp.common.authority.UserAuthority;
import com.novell.nidp.common.authority.ldap.LDAPPrincipal;
import com.novell.nidp.logging.NIDPLog;

import java.util.ArrayList;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.higgins.sts.api.ISecurityInformation;
import org.eclipse.higgins.sts.api.IUsernameToken;

/**
 * This class defines the NetIQ auth module
 */
public class RenvoZoAuthModule extends LocalAuthenticationClass implements
        STSAuthenticationClass {

    private static final String RENVOZO_BROWSER_ALIAS_REQUEST_PARAM_NAME = "renvoZoBrowserAlias";

    /**
     * The IDP authenticator
     */
    private final RenvoZoRestAuthenticator authenticator;

    /**
     * The bookmark alias to store applet.
     */
    private final String browserAlias;

    /**
     * The error message to present to the user.
     */
    private String userErrorMsg;

    /**
     * Constructs the authentication class.
     * 
     * @param props
     *            the properties of this authentication class
     * @param uStores
     *            an ArrayList of the User Stores configured for this
     *            Authentication Class.
     * @exception Exception
     *                if a required property is not set.
     */
    public RenvoZoAuthModule(final Properties props,
            final ArrayList<UserAuthority> uStores) throws Exception {
        super(props, uStores);
        // Construction fails here when the RenvoZo settings in the same properties are unusable.
        // The authenticator logs through the NIDP application log.
        authenticator = new RenvoZoRestAuthenticator(props, NIDPLog.getAppLog());
        // The alias falls back to the BOOKMARK_ALIAS default when it is not configured.
        browserAlias = props.getProperty(Property.BOOKMARK_ALIAS.key(),
                Property.BOOKMARK_ALIAS.defaultValue());
    }

    /**
     * Returns the Authentication type.
     * 
     * @return The authentication type
     */
    public String getType() {
        return "Password"; //$NON-NLS-1$
    }

    /**
     * initializeRequest
     */
    @Override
    public void initializeRequest(final HttpServletRequest request,
            final HttpServletResponse response, final NIDPSession session,
            final NIDPSessionData data, final boolean following,
            final String url) {
        super.initializeRequest(request, response, session, data, following,
                url);
        // The alias is exposed under the same name as a request attribute and as a login page
        // attribute, so the page can read it either way.
        request.setAttribute(RENVOZO_BROWSER_ALIAS_REQUEST_PARAM_NAME,
                browserAlias);
    }

    /**
     * Handles posted credentials, otherwise prepares the login page.
     * 
     * @return 0 on success, 2 on failure, 6 to show the login page
     */
    protected int doAuthenticate() {
        // The first call after a previous method has no posted data, so the login page is prepared
        // straight away. Otherwise the posted data is checked, and any result except failure (2)
        // is returned at once. A failure falls through and shows the page again.
        if (!isFirstCallAfterPrevMethod()) {
            int returned = handlePostedData();
            if (returned != 2) {
                return returned;
            }
        }

        // setup the page to show
        String jspToUse = getProperty("JSP");

        // if no jsp assume password will be posted back to servlet
        if ((jspToUse == null) || (jspToUse.trim().length() == 0)) {
            jspToUse = "renvoZoLoginPage";
        }

        // This is returned below as 6, which shows this page.
        m_PageToShow = new PageToShow(jspToUse);

        // set attribute with the bookmark.
        m_PageToShow.addAttribute(RENVOZO_BROWSER_ALIAS_REQUEST_PARAM_NAME,
                browserAlias);

        // Now set attributes pointing to the target (destination after
        // successful authentication or SP URL for IDP directed logins)
        m_PageToShow.addAttribute("url", (getReturnURL() != null) ? getReturnURL()//$NON-NLS-1$
                : m_Request.getRequestURL().toString());

        // If this is an IdP initiated authentication, then add the
        // target to the page if it was passed into us.
        if ((getAuthnRequest() != null)
                && (getAuthnRequest().getTarget() != null)) {
            m_PageToShow.addAttribute("target", getAuthnRequest().getTarget());
        }

        // If a Ecom_User_ID was passed in, then also repost it
        String userid = m_Request.getParameter("Ecom_User_ID");
        if (userid != null) {
            m_PageToShow.addAttribute("username", userid);
        }

        // A pending error appears only when option is "credential". It is cleared after use, so it
        // shows once.
        String opt = m_Request.getParameter("option");
        if (((opt != null) && opt.equals("credential"))
                && (userErrorMsg != null)) {
            m_PageToShow.addAttribute("loginError", userErrorMsg);
            userErrorMsg = null;
        }

        // show the login page
        return 6;
    }

    /**
     * handlePostedData
     * 
     * @return int
     */
    private int handlePostedData() {
        
        // get a handle on the data posted from the user
        String userid_str = m_Request.getParameter("Ecom_User_ID");
        String password_str = m_Request.getParameter("Ecom_Password");

        // save the userid
        setUserId(userid_str);

        // make sure the userid and password were specified
        if ((userid_str == null) || (userid_str.length() == 0)
                || (password_str == null) || (password_str.length() == 0)) {
            super.setErrorMsg("NIDPMAIN.125", "NIDPMAIN.1527");
            // fail immediately
            return 2;
        }

        // The posted password field carries the RenvoZo token, not a directory password. The user
        // is looked up in the user stores only after RenvoZo accepts the token. An accepted token
        // for a user absent from the stores still returns 2.
        if (authenticator.authorize(userid_str, password_str)) {
            return identifyPrincipal(userid_str);
        } else {
            setFailure();
            setErrorMsg("NIDPMAIN.1528", userid_str);
            return 2;
        }
    }

    /**
     * setErrorMsg
     * 
     * @param errkey
     *            String
     * @param value
     *            String
     */
    @Override
    protected void setErrorMsg(final String errkey, final String value) {
        // Every error uses the main key NIDPMAIN.125. The resulting user message is cached so the
        // next login page can show it.
        super.setErrorMsg("NIDPMAIN.125", errkey, value);
        userErrorMsg = getUserErrorMsg();
    }

    /**
     * identifyPrincipal
     * 
     * @param srcIdentifier
     *            String
     * @return int
     */
    private int identifyPrincipal(final String srcIdentifier) {
        // Attempt to find the principal in the stores that was passed in
        NIDPPrincipal principal = findPrincipal(srcIdentifier);

        if (principal != null) {
            setPrincipal(principal);

            // Only LDAP principals go through the extra credentials step.
            if (principal instanceof LDAPPrincipal) {
                addLDAPCredentials();
            }
            return 0;
        }
        return 2;
    }

    /**
     * findPrincipal
     * 
     * @param id
     *            String
     * @return NIDPPrincipal
     */
    private NIDPPrincipal findPrincipal(final String id) {
        NIDPPrincipal p = null;

        // First check to see if this should be handled by invoking a assertion
        // query
        String query = checkForQuery();
        // When an assertion query applies, exactly one principal must match it. No match fails
        // with NIDPMAIN.1530 and several matches fail with NIDPMAIN.1531. The id path below uses
        // NIDPMAIN.1528 and NIDPMAIN.1529 the same way.
        if (query != null) {
            if (NIDPLog.isLoggableAppFine()) {
                NIDPLog.logAppInfo("Attempted findPrincipalWithQuery - query = "
                        + query);
            }

            NIDPPrincipal[] targetPrincipalArray = findPrincipalsByQuery(query);
            if ((targetPrincipalArray != null)
                    && (targetPrincipalArray.length > 0)) {
                if (targetPrincipalArray.length == 1) {
                    p = targetPrincipalArray[0];
                } else {
                    setFailure();
                    setErrorMsg("NIDPMAIN.1531", query);
                }
            } else {
                setFailure();
                setErrorMsg("NIDPMAIN.1530", query);
            }

        } else { // no assertion
            if (NIDPLog.isLoggableAppFine()) {
                NIDPLog.logAppFine("Attempted findPrincipal - id = " + id);
            }

            // The id goes through escapeName before the search.
            NIDPPrincipal[] targetPrincipalArray = findPrincipals(escapeName(id));

            if ((targetPrincipalArray != null)
                    && (targetPrincipalArray.length > 0)) {
                if (targetPrincipalArray.length == 1) {
                    p = targetPrincipalArray[0];
                } else {
                    setFailure();
                    setErrorMsg("NIDPMAIN.1529", id);
                }
            } else {
                setFailure();
                setErrorMsg("NIDPMAIN.1528", id);
            }

        }

        return p;
    }

    public NIDPPrincipal handleSTSAuthentication(
            ISecurityInformation securityInformation) {
        // This path checks the password with authenticateWithPassword against the user stores, not
        // with the RenvoZo API. An expiring password still returns the principal, while an expired
        // one returns null.
        IUsernameToken creds = (IUsernameToken) securityInformation
                .getFirst(IUsernameToken.class);

        // need to make sure we have credentials
        if (null != creds) {
            try {
                if (!authenticateWithPassword(creds.getUsername(),
                        creds.getPassword())) {
                    return null;
                }
            } catch (PasswordExpiringException e) {
                return getPrincipal();
            } catch (PasswordExpiredException e) {
                return null;
            }

            // everything worked, so return the principal
            return getPrincipal();
        }

        return null;
    }
}
