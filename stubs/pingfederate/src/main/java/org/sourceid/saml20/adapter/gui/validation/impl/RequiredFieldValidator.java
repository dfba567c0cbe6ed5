/*
 * Stand-in for the PingFederate SDK, the host program that loads the validator: for tests and
 * examples only, with just the members that the module calls and that the host reads back.
 */
package org.sourceid.saml20.adapter.gui.validation.impl;

import org.sourceid.saml20.adapter.gui.validation.FieldValidator;
import org.sourceid.saml20.adapter.gui.validation.ValidationException;

/** Refuses an empty value. */
public class RequiredFieldValidator implements FieldValidator {

    @Override
    public void validate(final String value) throws ValidationException {
        if (value == null || value.trim().isEmpty()) {
            throw new ValidationException("A value is required");
        }
    }
}
