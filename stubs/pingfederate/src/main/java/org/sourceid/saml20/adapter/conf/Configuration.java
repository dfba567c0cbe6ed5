/*
 * Stand-in for the PingFederate SDK, the host program that loads the validator: for tests and
 * examples only, with just the members that the module calls and that the host reads back.
 */
package org.sourceid.saml20.adapter.conf;

import java.util.Map;

/** The values saved on a plug-in's admin screen, by field name. */
public class Configuration {

    private final Map<String, String> fieldValues;

    public Configuration(final Map<String, String> fieldValues) {
        this.fieldValues = fieldValues;
    }

    public String getFieldValue(final String name) {
        return fieldValues.get(name);
    }
}
