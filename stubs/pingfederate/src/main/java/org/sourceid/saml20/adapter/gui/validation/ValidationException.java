/*
 * Stand-in for the PingFederate SDK, the host program that loads the validator: for tests and
 * examples only, with just the members that the module calls and that the host reads back.
 */
package org.sourceid.saml20.adapter.gui.validation;

/** A field value that its validator refuses. */
public class ValidationException extends Exception {

    public ValidationException(final String message) {
        super(message);
    }
}
