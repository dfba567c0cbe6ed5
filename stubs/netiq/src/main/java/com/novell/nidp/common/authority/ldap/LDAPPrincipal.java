/*
 * Stand-in for NetIQ Access Manager, the host program that loads the login class: for tests and
 * examples only, with just the members that the module calls.
 */
package com.novell.nidp.common.authority.ldap;

import com.novell.nidp.NIDPPrincipal;

/** A user found in a directory user store. */
public class LDAPPrincipal extends NIDPPrincipal {

    public LDAPPrincipal(final String userIdentifier) {
        super(userIdentifier);
    }
}
