/*
 * Stand-in for the PingFederate SDK, the host program that loads the validator: for tests and
 * examples only, with just the members that the module calls and that the host reads back.
 */
package com.pingidentity.sdk.password;

/** The credential could not be checked. */
public class PasswordValidationException extends Exception {

    public PasswordValidationException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
