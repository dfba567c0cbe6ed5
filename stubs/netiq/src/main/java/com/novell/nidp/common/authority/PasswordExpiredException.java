/*
 * Stand-in for NetIQ Access Manager, the host program that loads the login class: for tests and
 * examples only, with just the members that the module calls.
 */
package com.novell.nidp.common.authority;

/** The password was right but has expired. */
public class PasswordExpiredException extends Exception {
}
