/*
 * Server choice that is stored with the session after device registration.
 */
package com.solravex.tesalocklibrary;

public enum ServerEnvironment {

    PRODUCTION,
    TEST

}
