/*
 * Drives MainActivity the way a command-line run would. start() stages the inputs from system
 * properties and sets all-files access to errored, then loops once per start. Each pass builds a
 * fresh activity on the same app data, lets answerPrompts grant every permission dialog and
 * settings screen, types the form on the first pass only, and has print dump what is visible.
 * answerPrompts switches all-files access to allowed when its screen is answered. The logs folder
 * is read only after the last pass.
 */
package br.com.torvelio.faq;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import br.com.torvelio.faq.activities.MainActivity;

/**
 * The start command, not a test: runs MainActivity under Robolectric as a person would on a device,
 * answers each storage prompt with Allow, types the given fields, clicks OK and prints what the screen shows, then the log files.
 * Inputs (-D): action (RESET, CONFIG), config (a config.xml put at the root of storage), id, user, password, key,
 * starts (how many times the app is started, keeping its data).
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        // Gives the shadow environment an external directory before the config copy and the
        // activity use storage.
        ShadowEnvironment.addExternalDir("sdcard");
        String config = System.getProperty("config", "");
        if (!config.isEmpty()) {
            // Files.copy without options throws if config.xml already exists; the file is placed
            // before the first start, so that start already finds it.
            Files.copy(Paths.get(config), new File(Environment.getExternalStorageDirectory(), "config.xml").toPath());
        }
        String action = System.getProperty("action", "");
        // The order of typed must match fields, index by index: 0 id, 1 user, 2 password, 3 key.
        String[] typed = {System.getProperty("id", ""), System.getProperty("user", ""), System.getProperty("password", ""), System.getProperty("key", "")};
        int[] fields = {R.id.tilID, R.id.tilUser, R.id.tilPassword, R.id.tilOpenAIKey};

        // the all-files access is off until the user allows it on its screen
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, context.getApplicationInfo().uid, context.getPackageName(), AppOpsManager.MODE_ERRORED);

        MainActivity activity = null;
        // Integer.getInteger yields 1 when starts is unset or not a number. Each pass builds a new
        // activity on the same preferences and files, as a restart would.
        for (int start = 1; start <= Integer.getInteger("starts", 1); start++) {
            // With no action the app starts as from the launcher; otherwise, for example,
            // action=RESET becomes the intent action br.com.torvelio.faq.RESET.
            Intent intent = new Intent(action.isEmpty() ? Intent.ACTION_MAIN : "br.com.torvelio.faq." + action);
            activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
            answerPrompts(activity);
            // Fields are typed and OK is clicked only on the first start and only if at least one
            // input is non-empty; later starts show where the saved data leads.
            if (start == 1 && !String.join("", typed).isEmpty()) {
                for (int i = 0; i < fields.length; i++) {
                    ((TextView) activity.findViewById(fields[i])).setText(typed[i]);
                }
                activity.findViewById(R.id.btOK).performClick();
            }
            print(activity, start);
        }
        // The path comes from the last activity, so starts must be at least 1. Logs sit in a logs
        // folder beside the app's external files directory.
        for (File log : new File(activity.getExternalFilesDir("/").getParent(), "logs").listFiles()) {
            System.out.println("== " + log + ":\n" + new String(Files.readAllBytes(log.toPath())));
        }
    }

    /**
     * Drains every activity-for-result the activity started, including ones started while it
     * handled an earlier answer, because the loop polls again after each receiveResult.
     */
    private static void answerPrompts(MainActivity activity) {
        ShadowActivity shadow = shadowOf(activity);
        for (ShadowActivity.IntentForResult asked; (asked = shadow.getNextStartedActivityForResult()) != null; ) {
            Intent answer = new Intent();
            // A runtime permission request carries its names in this extra; the all-files settings
            // screen carries none, which selects the else branch.
            String[] permissions = asked.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            if (permissions != null) {
                System.out.println("prompt: allow " + String.join(", ", permissions));
                shadowOf(activity.getApplication()).grantPermissions(permissions);
                // The results array holds one GRANTED entry, which fits requests that ask for one
                // permission at a time, as the test class checks.
                answer.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_GRANTED});
            } else {
                System.out.println("prompt: " + asked.intent.getAction() + ": allow");
                // The mode is set to allowed before the result is delivered, so any check the
                // activity makes on receiving it sees access granted.
                shadowOf((AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                        AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, activity.getApplicationInfo().uid, activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
            }
            shadow.receiveResult(asked.intent, Activity.RESULT_OK, answer);
        }
    }

    /**
     * Prints the visibility of the three screen areas, then each field that is currently shown, so
     * hidden error views are left out.
     */
    private static void print(MainActivity activity, int start) {
        System.out.println("== start " + start + ": form " + shown(activity, R.id.llConnect) + ", progress " + shown(activity, R.id.llProgressBar)
                + ", web view " + shown(activity, R.id.llWebView));
        String[] names = {"ID", "ID error", "user", "password", "password error", "OpenAI key"};
        int[] views = {R.id.tilID, R.id.errorTilID, R.id.tilUser, R.id.tilPassword, R.id.errorTilPassword, R.id.tilOpenAIKey};
        for (int i = 0; i < views.length; i++) {
            TextView view = activity.findViewById(views[i]);
            if (view.isShown()) {
                System.out.println(names[i] + ": " + view.getText());
            }
        }
        // getLastLoadedUrl is null when nothing was loaded, and prints as null.
        System.out.println("web view loads: " + shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    private static String shown(MainActivity activity, int id) {
        // isShown also requires every ancestor to be visible, so a view inside a hidden area
        // counts as hidden.
        return activity.findViewById(id).isShown() ? "shown" : "hidden";
    }
}
