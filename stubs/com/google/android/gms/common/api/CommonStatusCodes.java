// Stand-in for Play Services' CommonStatusCodes: the result codes an activity started for result returns.
package com.google.android.gms.common.api;

public class CommonStatusCodes {
    public static final int SUCCESS = 0;

    public static String getStatusCodeString(int statusCode) {
        return statusCode == SUCCESS ? "SUCCESS" : "status " + statusCode;
    }
}
