/*
 * Stand-in for the PingFederate SDK, the host program that loads the validator: for tests and
 * examples only, with just the members that the module calls and that the host reads back.
 */
package org.sourceid.saml20.adapter.gui;

/** A check box, whose value is "true" or "false". */
public class CheckBoxFieldDescriptor extends FieldDescriptor {

    private String defaultForLegacyConfig;

    public CheckBoxFieldDescriptor(final String name, final String description) {
        super(name, description);
    }

    public void setDefaultValue(final boolean defaultValue) {
        setDefaultValue(Boolean.toString(defaultValue));
    }

    /** The value taken for a configuration saved before this field existed. */
    public void setDefaultForLegacyConfig(final String defaultForLegacyConfig) {
        this.defaultForLegacyConfig = defaultForLegacyConfig;
    }

    public String getDefaultForLegacyConfig() {
        return defaultForLegacyConfig;
    }
}
