/*
 * Holds a static instance slot; its constructor creates a Handler and keeps no reference to it.
 */
package com.obtera.ds.tytan;

import android.os.Handler;

public class Network {

    public static Network instance;

    Network() {
        new Handler();
    }

}
