/*
 * Stand-in for the PingFederate SDK, the host program that loads the validator: for tests and
 * examples only, with just the members that the module calls and that the host reads back.
 */
package org.sourceid.saml20.adapter.gui.validation.impl;

/** Takes a whole number from min to max, both ints. */
public class IntegerValidator extends LongValidator {

    public IntegerValidator(final int min, final int max) {
        super(min, max);
    }
}
