package com.beldebex.mobile;

import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.Bridge;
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

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The start: runs MainActivity as Android would and plays the web side from a steps file (JSON,
 * -Dsteps=FILE): {"start": intent?, "steps": [{"plugin", "method", "args"?} | {"newIntent": intent}]}
 * where an intent is {"type", "text"} or {"type", "stream"}. Each call is awaited; each result,
 * rejection and event is printed as one line. Method addListener {eventName} prints its events.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void run() throws Exception {
        JSONObject script = new JSONObject(new String(
            Files.readAllBytes(Paths.get(System.getProperty("steps"))), StandardCharsets.UTF_8));
        Intent start = script.has("start") ? intent(script.getJSONObject("start")) : new Intent(Intent.ACTION_MAIN);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, start).setup();
        Bridge bridge = controller.get().getBridge();
        print("started MainActivity");
        JSONArray steps = script.getJSONArray("steps");
        for (int i = 0; i < steps.length(); i++) {
            JSONObject step = steps.getJSONObject(i);
            if (step.has("newIntent")) {
                controller.newIntent(intent(step.getJSONObject("newIntent")));
                print("newIntent " + step.getJSONObject("newIntent"));
                continue;
            }
            String name = step.getString("plugin") + "." + step.getString("method");
            JSONObject args = step.optJSONObject("args");
            boolean listener = step.getString("method").equals("addListener");
            String label = listener ? "event " + step.getString("plugin") + "." + args.getString("eventName") : name;
            CountDownLatch settled = new CountDownLatch(1);
            PluginCall call = new PluginCall(new JSObject(args == null ? "{}" : args.toString()), (result, error) -> {
                print(label + (error != null ? " rejected: " + error : " -> " + result));
                settled.countDown();
            });
            bridge.callPluginMethod(step.getString("plugin"), step.getString("method"), call);
            if (!listener && !settled.await(step.optInt("timeoutSeconds", 120), TimeUnit.SECONDS)) {
                print(name + " did not settle");
            }
        }
        controller.pause().stop().destroy();
    }

    private static Intent intent(JSONObject spec) throws JSONException {
        Intent intent = new Intent(Intent.ACTION_SEND).setType(spec.getString("type"));
        if (spec.has("text")) intent.putExtra(Intent.EXTRA_TEXT, spec.getString("text"));
        if (spec.has("stream")) intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(spec.getString("stream")));
        return intent;
    }

    private static synchronized void print(String line) {
        System.out.println(line);
    }
}
