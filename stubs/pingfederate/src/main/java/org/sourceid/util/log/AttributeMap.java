/*
 * Stand-in for the PingFederate SDK, the host program that loads the validator: for tests and
 * examples only, with just the members that the module calls and that the host reads back.
 */
package org.sourceid.util.log;

import java.util.HashMap;

/** The attributes of an authenticated user, by name. */
public class AttributeMap extends HashMap<String, String> {
}
