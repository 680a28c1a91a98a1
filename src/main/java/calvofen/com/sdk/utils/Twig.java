/*
 * Logger that writes error messages to Android's log under the tag it was made with.
 */
package calvofen.com.sdk.utils;

import android.util.Log;

public class Twig {
    private final String tag;

    public Twig(int priority, String tag, boolean debug) {
        this.tag = tag;
    }

    public void e(String message) {
        Log.e(tag, message);
    }
}
