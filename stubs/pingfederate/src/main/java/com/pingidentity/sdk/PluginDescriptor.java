/*
 * Stand-in for the PingFederate SDK, the host program that loads the validator: for tests and
 * examples only, with just the members that the module calls and that the host reads back.
 */
package com.pingidentity.sdk;

import java.util.Set;

/** What the host shows of a plug-in: its type name, admin screen, version and attributes. */
public class PluginDescriptor {

    private final String type;
    private final GuiConfigDescriptor guiConfigDescriptor;
    private final String version;
    private Set<String> attributeContractSet;

    public PluginDescriptor(final String type, final Object plugin, final GuiConfigDescriptor guiConfigDescriptor,
            final String version) {
        this.type = type;
        this.guiConfigDescriptor = guiConfigDescriptor;
        this.version = version;
    }

    public void setAttributeContractSet(final Set<String> attributeContractSet) {
        this.attributeContractSet = attributeContractSet;
    }

    public String getType() {
        return type;
    }

    public GuiConfigDescriptor getGuiConfigDescriptor() {
        return guiConfigDescriptor;
    }

    public String getVersion() {
        return version;
    }

    public Set<String> getAttributeContractSet() {
        return attributeContractSet;
    }
}
