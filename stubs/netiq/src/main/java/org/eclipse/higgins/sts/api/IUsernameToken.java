/*
 * Stand-in for the Higgins STS API that NetIQ Access Manager hands to the login class (not served
 * on Maven Central): for tests and examples only.
 */
package org.eclipse.higgins.sts.api;

/** A username token: a user name and its password. */
public interface IUsernameToken {

    String getUsername();

    String getPassword();
}
