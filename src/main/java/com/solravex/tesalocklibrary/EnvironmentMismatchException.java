/*
 * Argument error for a request on an environment other than the one the stored session began on;
 * the message names both and advises uninstalling.
 */
package com.solravex.tesalocklibrary;

public class EnvironmentMismatchException extends IllegalArgumentException {

    EnvironmentMismatchException(ServerEnvironment environmentFromSession, ServerEnvironment environment) {
        super(String.format("App started with session on environment %s but is currently requesting access on %s. " +
                "Please uninstall application to change environment", environmentFromSession.toString(), environment.toString()));
    }
}
