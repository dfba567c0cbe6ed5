/*
 * Stand-in for the PingFederate SDK, the host program that loads the validator: for tests and
 * examples only, with just the members that the module calls and that the host reads back.
 */
package org.sourceid.saml20.adapter.gui;

/** A text field; an encrypted one is masked and stored encrypted. */
public class TextFieldDescriptor extends FieldDescriptor {

    private final boolean encrypted;

    public TextFieldDescriptor(final String name, final String description) {
        this(name, description, false);
    }

    public TextFieldDescriptor(final String name, final String description, final boolean encrypted) {
        super(name, description);
        this.encrypted = encrypted;
    }

    public boolean isEncrypted() {
        return encrypted;
    }
}
