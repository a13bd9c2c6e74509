/*
 * Pairs each permission request with its listener in a static SparseArray keyed by a counter.
 * register stores the listener and returns a new code, and onPermissionsResult takes the listener
 * out and calls it.
 */
package com.getkeepsafe.applock.permissions;

import android.util.SparseArray;

/**
 * Hands the result PermissionsActivity gets back to whoever asked, matched by request code.
 */
public class PermissionResultHandler {
    public interface Listener {
        void onPermissionsResult(String[] permissions, int[] grantResults);
    }

    private static final SparseArray<Listener> listeners = new SparseArray<>();
    private static int nextRequestCode = 1;

    /**
     * Returns the request code to start PermissionsActivity with.
     */
    public static int register(Listener listener) {
        // Codes run 1, 2, 3 and on for the life of the process, so pending requests get distinct
        // codes.
        int requestCode = nextRequestCode++;
        listeners.put(requestCode, listener);
        return requestCode;
    }

    public static void onPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Listener listener = listeners.get(requestCode);
        // The listener is removed before it is called, so each code delivers its result at most
        // once.
        listeners.remove(requestCode);
        // A result can outlive its asker, e.g. after the process was restarted.
        if (listener != null) {
            listener.onPermissionsResult(permissions, grantResults);
        }
    }
}
