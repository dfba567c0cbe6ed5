/*
 * Stand-in for NetIQ Access Manager, the host program that loads the login class: for tests and
 * examples only, with just the members that the module calls.
 */
package com.novell.nidp;

/** The host's data of one login attempt; the module only hands it on. */
public class NIDPSessionData {
}
