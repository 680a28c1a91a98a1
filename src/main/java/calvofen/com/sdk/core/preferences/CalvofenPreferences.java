/*
 * Keeps the app's private SharedPreferences file calvofen in a static field, which stays null
 * until init runs with a Context.
 */
package calvofen.com.sdk.core.preferences;

import android.content.Context;
import android.content.SharedPreferences;

public class CalvofenPreferences {
    private static SharedPreferences sPreferences;

    public static void init(Context context) {
        sPreferences = context.getSharedPreferences("calvofen", Context.MODE_PRIVATE);
    }
}
