/*
 * Stand-in for the PingFederate SDK, the host program that loads the validator: for tests and
 * examples only, with just the members that the module calls and that the host reads back.
 */
package org.sourceid.saml20.adapter.gui.validation.impl;

import java.util.regex.Pattern;

import org.sourceid.saml20.adapter.gui.validation.FieldValidator;
import org.sourceid.saml20.adapter.gui.validation.ValidationException;

/** Takes a host name: dot-separated labels of letters, digits and inner hyphens (an IPv4 address too). */
public class HostnameValidator implements FieldValidator {

    private static final String LABEL = "[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?";
    private static final Pattern HOSTNAME = Pattern.compile(LABEL + "(\\." + LABEL + ")*");

    @Override
    public void validate(final String value) throws ValidationException {
        if (value == null || value.length() > 253 || !HOSTNAME.matcher(value).matches()) {
            throw new ValidationException("A host name is required");
        }
    }
}
