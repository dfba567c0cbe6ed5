/*
 * Stand-in for NetIQ Access Manager, the host program that loads the login class: for tests and
 * examples only, with just the members that the module calls.
 */
package com.novell.nidp.authentication.local;

import java.util.LinkedHashMap;
import java.util.Map;

/** The login page that the host shows, by its JSP name, with its attributes. */
public class PageToShow {

    private final String jsp;
    private final Map<String, Object> attributes = new LinkedHashMap<>();

    public PageToShow(final String jsp) {
        this.jsp = jsp;
    }

    public void addAttribute(final String name, final Object value) {
        attributes.put(name, value);
    }

    public String getJSP() {
        return jsp;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }
}
