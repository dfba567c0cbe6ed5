/*
 * Stand-in for the PingFederate SDK, the host program that loads the validator: for tests and
 * examples only, with just the members that the module calls and that the host reads back.
 */
package org.sourceid.saml20.adapter.gui;

import java.util.ArrayList;
import java.util.List;

import org.sourceid.saml20.adapter.gui.validation.FieldValidator;
import org.sourceid.saml20.adapter.gui.validation.ValidationException;

/** A field of a plug-in's admin screen, with the validators that the host runs on its value. */
public abstract class FieldDescriptor {

    private final String name;
    private final String description;
    private final List<FieldValidator> validators = new ArrayList<>();
    private final List<FieldValidator> skippedIfEmpty = new ArrayList<>();
    private String defaultValue;

    protected FieldDescriptor(final String name, final String description) {
        this.name = name;
        this.description = description;
    }

    public void addValidator(final FieldValidator validator) {
        addValidator(validator, false);
    }

    public void addValidator(final FieldValidator validator, final boolean skipIfEmpty) {
        validators.add(validator);
        if (skipIfEmpty) {
            skippedIfEmpty.add(validator);
        }
    }

    /** Runs the validators on a value, as the host does when the admin saves the screen. */
    public void validate(final String value) throws ValidationException {
        for (FieldValidator validator : validators) {
            if (!(skippedIfEmpty.contains(validator) && (value == null || value.isEmpty()))) {
                validator.validate(value);
            }
        }
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    protected void setDefaultValue(final String defaultValue) {
        this.defaultValue = defaultValue;
    }
}
