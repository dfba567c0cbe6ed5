package com.renvozo.examples;

import com.renvozo.integrations.auth.RenvoZoRestAuthenticator;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

/**
 * Sends a push to a login and prints whether it was approved within 30 seconds.
 * Arguments: settings file (the renvozo.* keys), login.
 */
public class PushLogin {

    public static void main(final String[] args) throws Exception {
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(args[0])) {
            settings.load(in);
        }
        RenvoZoRestAuthenticator authenticator = new RenvoZoRestAuthenticator(settings);
        System.out.println("push login of " + args[1] + ": "
                + authenticator.authorizeByPush(args[1], 30, TimeUnit.SECONDS));
        System.exit(0);
    }
}
