/*
 * Lazily creates one instance per process on the first with() call, backed by the application's
 * private preferences file named prefs. It reads and writes the user token under a single key.
 */
package id.dalbenex.sics.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored settings. One instance is shared per process.
 */
public class Prefs {

    @SuppressLint("StaticFieldLeak")
    private static Prefs mInstance = null;
    private SharedPreferences mPreferences;

    private Prefs(Context context) {
        // The application context is used instead of the caller's, so the static instance holds no
        // activity.
        mPreferences = context.getApplicationContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    /**
     * Later calls ignore their context and return the first instance.
     */
    public static Prefs with(Context context) {
        if (mInstance == null) {
            mInstance = new Prefs(context);
        }
        return mInstance;
    }

    public String getTokenUser() {
        // Null until a token has been stored.
        return mPreferences.getString("token_user", null);
    }

    public void setTokenUser(String token) {
        // apply writes to disk in the background, and the new value is visible to getTokenUser at
        // once.
        mPreferences.edit().putString("token_user", token).apply();
    }

}
