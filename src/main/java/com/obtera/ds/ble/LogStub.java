/*
 * log accepts a string and discards it, so every call does nothing.
 */
package com.obtera.ds.ble;

public class LogStub {
    @SuppressWarnings("unused")
    static void log(String s) {
    }
}
