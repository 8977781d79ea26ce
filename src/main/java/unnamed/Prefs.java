/*
 * Reads and writes the app's private SharedPreferences file, whose name is the package name plus
 * "_preferences". Typed values are read through static methods. An instance stores long values
 * under the key chosen by setKey.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.lorderix.se.BlueMath;

/**
 * The app's settings: static reads, and an editor that writes one key.
 */
public class Prefs {
    /**
     * The editor is opened when the object is built, so BlueMath.appContext must already be set.
     */
    private final SharedPreferences.Editor editor = preferences().edit();
    private String key;

    static SharedPreferences preferences() {
        Context context = BlueMath.appContext;
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public static long getLong(String key, long defaultValue) {
        return preferences().getLong(key, defaultValue);
    }

    public static int getInt(String key, int defaultValue) {
        return preferences().getInt(key, defaultValue);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return preferences().getBoolean(key, defaultValue);
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setLong(long value) {
        editor.putLong(key, value);
    }

    /**
     * Nothing put through the editor is stored until commit, which writes synchronously on the
     * calling thread.
     */
    public void commit() {
        editor.commit();
    }
}
