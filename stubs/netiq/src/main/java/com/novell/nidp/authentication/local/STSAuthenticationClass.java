/*
 * Stand-in for NetIQ Access Manager, the host program that loads the login class: for tests and
 * examples only, with just the members that the module calls.
 */
package com.novell.nidp.authentication.local;

import com.novell.nidp.NIDPPrincipal;

import org.eclipse.higgins.sts.api.ISecurityInformation;

/** A login class that also takes logins from the host's security token service. */
public interface STSAuthenticationClass {

    NIDPPrincipal handleSTSAuthentication(ISecurityInformation securityInformation);
}
