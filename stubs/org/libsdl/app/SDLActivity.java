/*
 * Stand-in for SDL's org.libsdl.app.SDLActivity (see README). SDL's and the game's native
 * libraries don't exist here: it names the libraries a device build would load and loads
 * none, with no surface and no renderer.
 */
package org.libsdl.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class SDLActivity extends Activity {
    private static Context context;

    // Subclasses name the native libraries that SDL loads.
    protected String[] getLibraries() {
        return new String[0];
    }

    public static Context getContext() {
        return context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        for (String library : getLibraries()) {
            Log.i("SDL", "A device build would load lib" + library + ".so; the stand-in loads none.");
        }
    }
}
