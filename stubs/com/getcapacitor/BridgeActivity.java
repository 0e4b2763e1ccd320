// Stand-in for Capacitor's Android core (see README).
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/** Hosts the Bridge. Plug-ins are registered before super.onCreate. */
public class BridgeActivity extends Activity {

    private Bridge bridge;
    private final List<Class<? extends Plugin>> registered = new ArrayList<>();

    public void registerPlugin(Class<? extends Plugin> plugin) {
        registered.add(plugin);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // No WebView is made and no web app is loaded, unlike Capacitor's BridgeActivity; only
            // the plug-ins are set up.
            bridge = new Bridge(this, registered);
        } catch (Exception e) {
            throw new IllegalStateException("cannot load plug-ins", e);
        }
    }

    public Bridge getBridge() {
        return bridge;
    }

    @Override
    protected void onDestroy() {
        bridge.onDestroy();
        super.onDestroy();
    }
}
