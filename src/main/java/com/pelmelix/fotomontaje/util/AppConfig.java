/*
 * Reads and writes two boolean flags in the private "config" shared preferences file; both read as
 * true until they have been set.
 */
package com.pelmelix.fotomontaje.util;

import android.content.Context;

public class AppConfig {

    public static void setInstruccion(Context context, boolean visible) {
        // apply() saves in the background, so this call returns before the write reaches disk.
        context.getSharedPreferences("config", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("instruccion", visible)
                .apply();
    }
    public static boolean getInstruccion(Context context) {
        // Returns true when the key has never been written.
        return context.getSharedPreferences("config", Context.MODE_PRIVATE)
                .getBoolean("instruccion", true);
    }

    public static void setInstruccion1(Context context, boolean visible) {
        context.getSharedPreferences("config", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("instruccion1", visible)
                .apply();
    }
    public static boolean getInstruccion1(Context context) {
        return context.getSharedPreferences("config", Context.MODE_PRIVATE)
                .getBoolean("instruccion1", true);
    }
}
