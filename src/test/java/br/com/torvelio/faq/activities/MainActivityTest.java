package br.com.torvelio.faq.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import br.com.torvelio.faq.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Context context;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        ShadowEnvironment.addExternalDir("sdcard");
        context = RuntimeEnvironment.getApplication();
        prefs = context.getSharedPreferences(context.getString(R.string.stPreferences), Context.MODE_PRIVATE);
        // the all-files access is off until the user allows it on its screen
        shadowOf((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, context.getApplicationInfo().uid, context.getPackageName(), AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void firstStartAsksForEachStoragePermissionInTurnThenShowsTheForm() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        String[][] asked = {{Manifest.permission.READ_EXTERNAL_STORAGE}, {Manifest.permission.WRITE_EXTERNAL_STORAGE}, {Manifest.permission.MANAGE_EXTERNAL_STORAGE}};
        int[] codes = {1, 2, 9};
        for (int i = 0; i < asked.length; i++) {
            ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
            assertEquals(codes[i], request.requestCode);
            assertArrayEquals(asked[i], request.requestedPermissions);
            Intent dialog = shadow.getNextStartedActivityForResult().intent;
            shadow.receiveResult(dialog, Activity.RESULT_OK, new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked[i])
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_GRANTED}));
        }
        ShadowActivity.IntentForResult screen = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, screen.intent.getAction());
        assertTrue(!prefs.getBoolean("br.com.torvelio.faq.PERMISSIONS_CHECKED", false));

        shadow.receiveResult(screen.intent, Activity.RESULT_OK, null);
        assertTrue(prefs.getBoolean("br.com.torvelio.faq.PERMISSIONS_CHECKED", false));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llConnect).getVisibility());

        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(again).getLastRequestedPermission());
        assertEquals(View.VISIBLE, again.findViewById(R.id.llConnect).getVisibility());
    }
}
