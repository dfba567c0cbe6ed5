/*
 * Runs the NetIQ login class outside the host, using Spring mock servlet objects. It loads
 * settings from the file in args[0] and builds one store holding alice and bob. It then sends a
 * GET with following true, which shows the login page, and a POST of args[1] and args[2] with
 * option credential and following false. The same module takes both calls, so state from the
 * first, such as a pending error, carries into the second. The output is the return code and then
 * either the principal or the user error message.
 */
package com.renvozo.examples;

import com.novell.nidp.NIDPSession;
import com.novell.nidp.NIDPSessionData;
import com.novell.nidp.common.authority.UserAuthority;
import com.renvozo.integrations.netiq.RenvoZoAuthModule;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Properties;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Does the host's part for the NetIQ login class: shows the login page, then posts a user id
 * and token. Arguments: properties file, user id, token.
 */
public class NetIQLogin {

    public static void main(final String[] args) throws Exception {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(args[0])) {
            properties.load(in);
        }
        // Only alice and bob are in the store, so any other user id fails even when the API
        // accepts its token, as dave's does in the tests.
        UserAuthority store = new UserAuthority();
        store.addUser("alice", "secret", UserAuthority.PasswordState.VALID);
        store.addUser("bob", "secret", UserAuthority.PasswordState.VALID);
        ArrayList<UserAuthority> stores = new ArrayList<>();
        stores.add(store);
        RenvoZoAuthModule module = new RenvoZoAuthModule(properties, stores);

        int result = run(module, true, new MockHttpServletRequest("GET", "/nidp/app/login"));
        System.out.println("first request: " + result + ", page " + module.getPageToShow().getJSP() + " "
                + module.getPageToShow().getAttributes());

        MockHttpServletRequest post = new MockHttpServletRequest("POST", "/nidp/app/login");
        post.setParameter("Ecom_User_ID", args[1]);
        post.setParameter("Ecom_Password", args[2]);
        post.setParameter("option", "credential");
        result = run(module, false, post);
        System.out.println("posted " + args[1] + ": " + result + (module.getPrincipal() != null
                ? ", principal " + module.getPrincipal() : ", error " + module.getUserErrorMsg()));
    }

    private static int run(final RenvoZoAuthModule module, final boolean following,
            final MockHttpServletRequest request) {
        // The return URL is null, so the page's url attribute falls back to the request URL.
        module.initializeRequest(request, new MockHttpServletResponse(), new NIDPSession(), new NIDPSessionData(),
                following, null);
        return module.authenticate();
    }
}
