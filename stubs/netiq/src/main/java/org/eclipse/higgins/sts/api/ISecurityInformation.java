/*
 * Stand-in for the Higgins STS API that NetIQ Access Manager hands to the login class (not served
 * on Maven Central): for tests and examples only.
 */
package org.eclipse.higgins.sts.api;

/** The security tokens of an STS request. */
public interface ISecurityInformation {

    /** @return the first token of the given type, or null */
    Object getFirst(Class<?> type);
}
