/*
 * Stand-in for the PingFederate SDK, the host program that loads the validator: for tests and
 * examples only, with just the members that the module calls and that the host reads back.
 */
package org.sourceid.saml20.adapter.gui.validation;

/** Checks the value of a field. */
public interface FieldValidator {

    void validate(String value) throws ValidationException;
}
