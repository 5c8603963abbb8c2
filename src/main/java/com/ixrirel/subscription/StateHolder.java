/*
 * Keeps one process-wide mutable String in a static field, with no synchronization.
 */
package com.ixrirel.subscription;

public class StateHolder {
    public static String current = "";
}
