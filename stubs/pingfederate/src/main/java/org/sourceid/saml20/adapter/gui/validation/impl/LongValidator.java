/*
 * Stand-in for the PingFederate SDK, the host program that loads the validator: for tests and
 * examples only, with just the members that the module calls and that the host reads back.
 */
package org.sourceid.saml20.adapter.gui.validation.impl;

import org.sourceid.saml20.adapter.gui.validation.FieldValidator;
import org.sourceid.saml20.adapter.gui.validation.ValidationException;

/** Takes a whole number from min to max. */
public class LongValidator implements FieldValidator {

    private final long min;
    private final long max;

    public LongValidator(final long min, final long max) {
        this.min = min;
        this.max = max;
    }

    @Override
    public void validate(final String value) throws ValidationException {
        try {
            long number = Long.parseLong(value);
            if (number >= min && number <= max) {
                return;
            }
        } catch (NumberFormatException e) {
            // refused below
        }
        throw new ValidationException("A whole number from " + min + " to " + max + " is required");
    }
}
