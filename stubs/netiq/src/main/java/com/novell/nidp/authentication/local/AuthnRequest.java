/*
 * Stand-in for NetIQ Access Manager, the host program that loads the login class: for tests and
 * examples only, with just the members that the module calls.
 */
package com.novell.nidp.authentication.local;

/** The authentication request of an IdP-initiated login, with the target to go to after it. */
public class AuthnRequest {

    private final String target;

    public AuthnRequest(final String target) {
        this.target = target;
    }

    public String getTarget() {
        return target;
    }
}
