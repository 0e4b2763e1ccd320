// Stand-in for Capacitor's Android core (see README).
package com.getcapacitor;

import android.content.Context;

import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONArray;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Loads the activity's plug-ins and those in capacitor.plugins.json, and routes calls to them. */
public class Bridge {

    private final Context context;
    private final Map<String, PluginHandle> plugins = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    Bridge(Context context, List<Class<? extends Plugin>> registered) throws Exception {
        this.context = context;
        List<Class<? extends Plugin>> classes = new ArrayList<>(registered);
        try (InputStream in = context.getAssets().open("capacitor.plugins.json")) {
            JSONArray list = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (int i = 0; i < list.length(); i++) {
                classes.add((Class<? extends Plugin>) Class.forName(list.getJSONObject(i).getString("classpath")));
            }
        }
        for (Class<? extends Plugin> cls : classes) {
            Plugin plugin = cls.getDeclaredConstructor().newInstance();
            plugin.setBridge(this);
            plugin.load();
            plugins.put(cls.getAnnotation(CapacitorPlugin.class).name(), new PluginHandle(plugin));
        }
    }

    public Context getContext() {
        return context;
    }

    public PluginHandle getPlugin(String pluginId) {
        return plugins.get(pluginId);
    }

    /** Runs the plug-in's @PluginMethod; what is missing or throws rejects the call. */
    public void callPluginMethod(String pluginId, String methodName, PluginCall call) {
        try {
            Method method = plugins.get(pluginId).getInstance().getClass().getMethod(methodName, PluginCall.class);
            if (!method.isAnnotationPresent(PluginMethod.class)) throw new NoSuchMethodException(methodName);
            // The method runs on the caller's thread, so the call may settle before this returns;
            // Capacitor's bridge posts plug-in calls to a background thread of its own.
            method.invoke(plugins.get(pluginId).getInstance(), call);
        } catch (InvocationTargetException e) {
            call.reject(String.valueOf(e.getCause()));
        } catch (Exception e) {
            call.reject("not implemented: " + pluginId + "." + methodName);
        }
    }

    void onDestroy() {
        for (PluginHandle handle : plugins.values()) handle.getInstance().handleOnDestroy();
    }
}
