/*
 * Stand-in for NetIQ Access Manager, the host program that loads the login class: for tests and
 * examples only, with just the members that the module calls.
 */
package com.novell.nidp;

/** An authenticated user, found in a user store. */
public class NIDPPrincipal {

    private final String userIdentifier;

    public NIDPPrincipal(final String userIdentifier) {
        this.userIdentifier = userIdentifier;
    }

    public String getUserIdentifier() {
        return userIdentifier;
    }

    @Override
    public String toString() {
        return userIdentifier;
    }
}
