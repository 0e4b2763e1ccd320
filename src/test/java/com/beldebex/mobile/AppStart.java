/*
 * Test entry point that drives the app from a JSON script named by the steps system property,
 * printing results instead of asserting anything. It starts MainActivity, optionally with a share
 * intent, and then runs the steps in order. Each step either delivers a new share intent or calls
 * a plug-in method through the bridge. Each result or rejection is printed under the step's name.
 */
package com.beldebex.mobile;

import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The start: runs MainActivity and the web side's steps, {"start": share?, "steps": [{"plugin",
 * "method", "args"?} | {"newIntent": share}]}, a share being {"type", "text" | "stream"}.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void run() throws Exception {
        Path file = Paths.get(System.getProperty("steps")).toAbsolutePath();
        // "{dir}" is replaced in the raw text before parsing, so a script can refer to files in
        // its own folder.
        JSONObject script = new JSONObject(new String(Files.readAllBytes(file), "UTF-8").replace("{dir}", file.getParent().toString()));
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class,
            script.has("start") ? share(script.getJSONObject("start")) : null).setup();
        JSONArray steps = script.getJSONArray("steps");
        for (int i = 0; i < steps.length(); i++) {
            JSONObject step = steps.getJSONObject(i);
            if (step.has("newIntent")) {
                app.newIntent(share(step.getJSONObject("newIntent")));
                // Delivering the intent is synchronous, so the next step follows without waiting.
                continue;
            }
            JSObject args = new JSObject(step.optString("args", "{}"));
            // The label printed with each result, such as "BeldebexEngine.addListener
            // installProgress"; trim drops the trailing space when there is no eventName.
            String name = (step.getString("plugin") + "." + step.getString("method") + " " + args.optString("eventName")).trim();
            CountDownLatch settled = new CountDownLatch(1);
            app.get().getBridge().callPluginMethod(step.getString("plugin"), step.getString("method"),
                new PluginCall(args, (result, error) -> {
                    System.out.println(name + (error == null ? " -> " + result : " rejected: " + error));
                    settled.countDown();
                }));
            // Listener registrations are not waited on, because their callback runs once per event
            // and prints each one. A call that takes longer than five minutes is abandoned and the
            // script moves on.
            if (!args.has("eventName")) settled.await(5, TimeUnit.MINUTES);
        }
    }

    private static Intent share(JSONObject share) throws JSONException {
        // Builds a SEND intent of the given type; a missing text or stream becomes a null extra.
        return new Intent(Intent.ACTION_SEND).setType(share.getString("type"))
            .putExtra(Intent.EXTRA_TEXT, share.optString("text", null))
            .putExtra(Intent.EXTRA_STREAM, share.has("stream") ? Uri.parse(share.getString("stream")) : null);
    }
}
