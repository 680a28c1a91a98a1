// Stand-in for the maker's native media engine: loads the library calvofen.media.library names.
package com.calvofen.android.media;

import android.content.Context;

public class MediaSDK {
    public static void setContext(Context context) {
        String library = System.getProperty("calvofen.media.library");
        if (null != library) System.loadLibrary(library);
    }
}
