/*
 * Runs the PingFederate validator outside the host. It prints the plug-in type, version, attribute
 * contract and the names of the basic and advanced fields. It then loads field values from the
 * properties file in args[0], passes them to configure, and prints what processPasswordCredential
 * returns for login args[1] and token args[2].
 */
package com.renvozo.examples;

import com.pingidentity.sdk.GuiConfigDescriptor;
import com.pingidentity.sdk.PluginDescriptor;
import com.renvozo.integrations.pingfederate.RenvoZoAuthModule;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.sourceid.saml20.adapter.conf.Configuration;
import org.sourceid.saml20.adapter.gui.FieldDescriptor;

/**
 * Does the host's part for the PingFederate validator: prints its descriptor, configures it from
 * the admin field values, and checks a login and token.
 * Arguments: field values file, login, token.
 */
public class PingFederateLogin {

    public static void main(final String[] args) throws Exception {
        RenvoZoAuthModule module = new RenvoZoAuthModule();
        PluginDescriptor descriptor = module.getPluginDescriptor();
        GuiConfigDescriptor gui = descriptor.getGuiConfigDescriptor();
        System.out.println(descriptor.getType() + " " + descriptor.getVersion() + ", attributes "
                + descriptor.getAttributeContractSet());
        for (FieldDescriptor field : gui.getFields()) {
            System.out.println("field: " + field.getName());
        }
        for (FieldDescriptor field : gui.getAdvancedFields()) {
            System.out.println("advanced field: " + field.getName());
        }

        Properties values = new Properties();
        try (InputStream in = new FileInputStream(args[0])) {
            values.load(in);
        }
        Map<String, String> fields = new HashMap<>();
        // Configuration takes a map of strings, so each property is copied by name; keys must be
        // the admin field names, and a missing service id makes configure throw
        // IllegalArgumentException.
        for (String name : values.stringPropertyNames()) {
            fields.put(name, values.getProperty(name));
        }
        module.configure(new Configuration(fields));
        // Prints a map holding username for a good token; going by the tests, a wrong or blank
        // token, or an error status from the API, prints null.
        System.out.println("login of " + args[1] + ": " + module.processPasswordCredential(args[1], args[2]));
    }
}
