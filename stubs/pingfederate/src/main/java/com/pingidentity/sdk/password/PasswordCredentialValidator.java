/*
 * Stand-in for the PingFederate SDK, the host program that loads the validator: for tests and
 * examples only, with just the members that the module calls and that the host reads back.
 */
package com.pingidentity.sdk.password;

import org.sourceid.saml20.adapter.conf.Configuration;
import org.sourceid.util.log.AttributeMap;

/** A plug-in that checks a user name and password for the host. */
public interface PasswordCredentialValidator {

    /** @return the user's attributes when the credential is valid, otherwise null */
    AttributeMap processPasswordCredential(String userId, String password) throws PasswordValidationException;

    /** Takes the values saved on the plug-in's admin screen. */
    void configure(Configuration configuration);
}
