package com.uzmap.pkg.uzcore;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVibrator;

import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import peripheral.OtaPeripheral;
import peripheral.Peripheral;

/**
 * Stand-in for the hybrid-app engine's run of the module (the start), which no registry serves.
 * Under Robolectric (the Android host here) it reads module.json, creates the module's class with
 * a UZWebView of an Activity, and runs a calls file, a line each:
 * <pre>
 * name {json}                  calls jsmethod_name; prints "name -> what success got",
 *                              "name !> what error got", or that no answer came
 * device ADDRESS NAME [ota]    a stand-in peripheral comes into range
 * wait MS                      that much time passes on the main looper
 * </pre>
 * The phone starts with Bluetooth off and no permission granted. Its user allows each permission
 * request and the request to turn Bluetooth on; what the phone shows is printed as it is met.
 * Run: mvn -q test-compile exec:exec -Dcalls=FILE
 */
public class Engine {
    private final Activity activity;
    private final Object module;
    private final StringBuilder shown = new StringBuilder();
    private ShadowActivity.PermissionsRequest lastRequest;
    /** Whether the last call's answer went to success; null when none came. */
    public volatile Boolean succeeded;

    public Engine() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(Paths.get("module.json")), StandardCharsets.UTF_8));
        module = Class.forName(json.getString("class")).getConstructor(UZWebView.class).newInstance(new UZWebView(activity));
    }

    /** Runs one line of a calls file and returns what it prints. */
    public String run(String line) throws Exception {
        String[] words = line.trim().split("\\s+");
        if (words[0].isEmpty() || words[0].startsWith("#")) return "";
        if (words[0].equals("device") && (words.length == 3 || words.length == 4 && words[3].equals("ota"))) {
            if (words.length == 4) new OtaPeripheral(words[1], words[2]);
            else new Peripheral(words[1], words[2]);
            return "";
        }
        if (words[0].equals("wait") && words.length == 2) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(words[1])));
            return "";
        }
        String name = words[0];
        String params = line.trim().substring(name.length()).trim();
        JSONObject result = call(name, params.isEmpty() ? "{}" : params);
        String answer = succeeded == null ? " -- no answer" : (succeeded ? " -> " : " !> ") + result;
        String out = shown + name + answer + "\n";
        shown.setLength(0);
        return out;
    }

    /**
     * Calls jsmethod_name as a script call would, waits for its callback (a short while for the
     * methods that send none), runs the main looper's due tasks, and lets the user meet what the
     * phone shows. Returns what the callback got.
     */
    public JSONObject call(String name, String params) throws Exception {
        CountDownLatch answered = new CountDownLatch(1);
        JSONObject[] result = new JSONObject[1];
        succeeded = null;
        UZModuleContext context = new UZModuleContext(new JSONObject(params), (ok, json) -> {
            result[0] = json;
            succeeded = ok;
            answered.countDown();
        });
        try {
            module.getClass().getMethod("jsmethod_" + name, UZModuleContext.class).invoke(module, context);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
        answered.await(1000, TimeUnit.MILLISECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        meetUser();
        return result[0];
    }

    private void meetUser() {
        ShadowActivity phone = shadowOf(activity);
        ShadowActivity.PermissionsRequest request = phone.getLastRequestedPermission();
        if (request != null && request != lastRequest) {
            lastRequest = request;
            shown.append("asks for ").append(String.join(", ", request.requestedPermissions)).append(": allowed\n");
            // Android would also hand the user's answer to the activity's
            // onRequestPermissionsResult; here the permissions are only granted, so the module
            // learns of them only by checking again.
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        }
        for (Intent intent; (intent = phone.getNextStartedActivity()) != null; ) {
            shown.append("opens ").append(intent.getAction()).append("\n");
            if (BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(intent.getAction())) {
                // Android would send the user's answer back through onActivityResult; here the
                // adapter is only switched on, and no activity result comes back.
                shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
                shown.append("allowed: Bluetooth on\n");
            }
        }
        Vibrator vibrator = activity.getSystemService(Vibrator.class);
        ShadowVibrator shadowVibrator = shadowOf(vibrator);
        if (shadowVibrator.isVibrating()) {
            shown.append("vibrates ").append(shadowVibrator.getMilliseconds()).append(" ms\n");
            vibrator.cancel();
        }
    }

    public static void main(String[] args) {
        System.setProperty("calls", args[0]);
        Result result = new JUnitCore().run(Run.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The run inside Robolectric's sandbox. */
    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        @Test
        public void run() throws Exception {
            Engine engine = new Engine();
            for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
                System.out.print(engine.run(line));
            }
        }
    }
}
