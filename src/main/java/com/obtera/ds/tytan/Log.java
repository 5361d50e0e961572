/*
 * Static logging entry points with empty bodies: each call discards its tag and text.
 */
package com.obtera.ds.tytan;

public class Log {

    static public  void i(String tag, String text){
    }

    static public  void e(String tag, String text){
    }

    static public  void d2(String tag, String text){
    }

    static public  void v(String tag, String text){
    }


}
