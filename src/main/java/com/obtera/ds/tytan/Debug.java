/*
 * Accepts log text and discards it; log() has an empty body.
 */
package com.obtera.ds.tytan;

public class Debug
{
    static void log(String logtext)
    {
    }
}
