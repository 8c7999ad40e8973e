/*
 * An abstract Runnable that stores one string at construction, while subclasses supply run().
 */
package com.melsarel.sofertaxiada;

public abstract class MyRunOnUiThread implements Runnable {

    private String myParamStr;

    public MyRunOnUiThread(String _myParamStr) {
        myParamStr = _myParamStr;
    }
}
