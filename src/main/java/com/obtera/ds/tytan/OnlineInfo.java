/*
 * Declares an empty public class with no fields or methods.
 */
package com.obtera.ds.tytan;

public class OnlineInfo {
}
