/*
 * Stand-in for NetIQ Access Manager, the host program that loads the login class: for tests and
 * examples only, with just the members that the module calls.
 */
package com.novell.nidp.common.authority;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** A user store: its users, each with a password that is valid, expiring or expired. */
public class UserAuthority {

    public enum PasswordState { VALID, EXPIRING, EXPIRED }

    private final Map<String, String> passwords = new LinkedHashMap<>();
    private final Map<String, PasswordState> states = new LinkedHashMap<>();

    public void addUser(final String userId, final String password, final PasswordState state) {
        passwords.put(userId, password);
        states.put(userId, state);
    }

    public Set<String> getUserIds() {
        return passwords.keySet();
    }

    /** @return the state of the user's password, or null when the user or the password is wrong */
    public PasswordState checkPassword(final String userId, final String password) {
        return password != null && password.equals(passwords.get(userId)) ? states.get(userId) : null;
    }
}
