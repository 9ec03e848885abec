/*
 * Runs work on the Android main thread: execute runs the runnable at once when the caller is
 * already on the main looper's thread, and otherwise posts it to a main-looper Handler created on
 * first use.
 */
package com.velratec.base;

import android.os.Handler;
import android.os.Looper;

public class MainThreadHandler {
    private Handler handler;

    private Handler getHandler() {
        if (this.handler == null) {
            this.handler = new Handler( Looper.getMainLooper() );
        }
        return this.handler;
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public void execute( Runnable runnable ) {
        if (isMainThread()) {
            runnable.run();
        } else {
            getHandler().post( runnable );
        }
    }
}
