/*
 * Wraps one private SharedPreferences file as a lazily created singleton with typed getters and
 * chaining setters. Each setter puts its value through a single shared editor and commits it at
 * once, so the write is stored synchronously before the call returns. Getters return the given
 * default when the key is absent, which is how the ad click counters start at 0.
 */
package makeup.facebeauty.camera.photo.filters.supportApp;

import android.content.Context;
import android.content.SharedPreferences;

import makeup.facebeauty.camera.photo.filters.MainApplicationClass;

public class SharedPrefHelperApp {

    private static SharedPrefHelperApp instance = null;

    private SharedPreferences.Editor editor = null;

    private SharedPreferences settings = null;

    private SharedPrefHelperApp() {
        settings=MainApplicationClass.getContext().getSharedPreferences("Food", Context.MODE_PRIVATE);
        editor = settings.edit();
    }

    /**
     * Builds the instance on the first call; later calls return the same object, which keeps one
     * settings object and one editor for its whole life.
     */
    public static SharedPrefHelperApp getInstance() {

        if (null == instance) {

            instance = new SharedPrefHelperApp();

        }

        return instance;

    }

    /**
     * The context argument is not used, so this behaves exactly like getInstance().
     */
    public static SharedPrefHelperApp getInstance(Context context) {

        if (null == instance) {

            instance = new SharedPrefHelperApp();

        }

        return instance;

    }


    public String getString(String tag, String def) {

        return settings.getString(tag, def);

    }

    /**
     * Setters return this so calls can be chained, as in setInt(a, 1).setBoolean(b, true), with
     * each call committing separately.
     */
    public SharedPrefHelperApp setString(String tag, String val) {

        editor.putString(tag, val);

        editor.commit();

        return this;

    }

    /**
     * Writes the same kind of boolean entry as setBoolean, so getBoolean reads it back under the
     * same key.
     */
    public SharedPrefHelperApp setStatus(String tag, boolean val) {

        editor.putBoolean(tag, val);

        editor.commit();

        return this;

    }

    public int getInt(String tag, int def) {

        return settings.getInt(tag, def);

    }

    public SharedPrefHelperApp setInt(String tag, int val) {

        editor.putInt(tag, val);

        editor.commit();

        return this;

    }


    public boolean getBoolean(String tag, boolean def) {

        return settings.getBoolean(tag, def);

    }

    public SharedPrefHelperApp setBoolean(String tag, boolean val) {

        editor.putBoolean(tag, val);

        editor.commit();

        return this;

    }

    public SharedPrefHelperApp setLong(String tag, long val) {

        editor.putLong(tag, val);

        editor.commit();

        return this;

    }



    public long getLong(String tag, long def) {

        return settings.getLong(tag, def);

    }

    /**
     * Removes every key in this preferences file, including the ad click counters, which then
     * restart from their default of 0.
     */
    public void clearData() {

        editor.clear();

        editor.commit();

    }

}
