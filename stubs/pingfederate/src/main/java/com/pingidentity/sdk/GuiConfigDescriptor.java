/*
 * Stand-in for the PingFederate SDK, the host program that loads the validator: for tests and
 * examples only, with just the members that the module calls and that the host reads back.
 */
package com.pingidentity.sdk;

import java.util.ArrayList;
import java.util.List;

import org.sourceid.saml20.adapter.gui.FieldDescriptor;

/** The admin screen of a plug-in: its description, its fields and its advanced fields. */
public class GuiConfigDescriptor {

    private final String description;
    private final List<FieldDescriptor> fields = new ArrayList<>();
    private final List<FieldDescriptor> advancedFields = new ArrayList<>();

    public GuiConfigDescriptor(final String description) {
        this.description = description;
    }

    public void addField(final FieldDescriptor field) {
        fields.add(field);
    }

    public void addAdvancedField(final FieldDescriptor field) {
        advancedFields.add(field);
    }

    public String getDescription() {
        return description;
    }

    public List<FieldDescriptor> getFields() {
        return fields;
    }

    public List<FieldDescriptor> getAdvancedFields() {
        return advancedFields;
    }
}
