/*
 * Checks MainActivity under Robolectric through its preferences, the shadow storage and the
 * WebView shadow. setUp registers storage, opens the preference file the activity uses and sets
 * all-files access to errored. start() marks the permissions as already checked, so most tests
 * skip the permission flow. The helpers fill and submit the form, read the last URL loaded into
 * the WebView, call the WebViewClient callbacks directly and read FAQ.log. Each test then asserts
 * on which area is visible, the error texts, the stored login and the URL built from it.
 */
package br.com.torvelio.faq.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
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
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import app.xmlconfig.sync.PasswordCrypter;
import br.com.torvelio.faq.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The expected portal URL for id acme: %s takes the encrypted password, and %% yields a
     * literal percent, so the path parameter reads %2Ffaq%2F%3Fsource%3Dapp%26id%3Dacme, which
     * URL-decodes to /faq/?source=app&id=acme.
     */
    private static final String PORTAL_LOGIN = "https://portal.example/auth?user=ann&password=%s&openaikey=sk-1&path=%%2Ffaq%%2F%%3Fsource%%3Dapp%%26id%%3Dacme";
    /**
     * A page on the company host whose path is not login; tests feed it to the client callbacks as
     * the page reached after logging in.
     */
    private static final String COMPANY_PAGE = "http://acme.company.example/home?a=1&b=2";

    private Context context;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        ShadowEnvironment.addExternalDir("sdcard");
        context = RuntimeEnvironment.getApplication();
        // Same file name the activity reads through R.string.stPreferences, so values written here
        // are seen by activities built later.
        prefs = context.getSharedPreferences(context.getString(R.string.stPreferences), Context.MODE_PRIVATE);
        // the all-files access is off until the user allows it on its screen
        shadowOf((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, context.getApplicationInfo().uid, context.getPackageName(), AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void firstStartAsksForEachStoragePermissionInTurnThenShowsTheForm() {
        // setup() runs through resume, and by then the first permission request has been made.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        // Requests come one at a time in this order, with request codes 1, 2 and 9; each appears
        // only after the previous dialog's result is delivered.
        String[][] asked = {{Manifest.permission.READ_EXTERNAL_STORAGE}, {Manifest.permission.WRITE_EXTERNAL_STORAGE}, {Manifest.permission.MANAGE_EXTERNAL_STORAGE}};
        int[] codes = {1, 2, 9};
        for (int i = 0; i < asked.length; i++) {
            ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
            assertEquals(codes[i], request.requestCode);
            assertArrayEquals(asked[i], request.requestedPermissions);
            // Robolectric records the permission dialog as an activity started for result;
            // answering it with GRANTED lets the activity move to the next request.
            Intent dialog = shadow.getNextStartedActivityForResult().intent;
            shadow.receiveResult(dialog, Activity.RESULT_OK, new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked[i])
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_GRANTED}));
        }
        ShadowActivity.IntentForResult screen = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, screen.intent.getAction());
        // The flag stays false until the all-files screen returns.
        assertFalse(prefs.getBoolean("br.com.torvelio.faq.PERMISSIONS_CHECKED", false));

        // A null data intent is enough for the settings screen; receiving its result sets the flag
        // and shows the form.
        shadow.receiveResult(screen.intent, Activity.RESULT_OK, null);
        assertTrue(prefs.getBoolean("br.com.torvelio.faq.PERMISSIONS_CHECKED", false));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llConnect).getVisibility());

        // A second activity finds the saved flag, requests nothing and goes straight to the form.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(again).getLastRequestedPermission());
        assertEquals(View.VISIBLE, again.findViewById(R.id.llConnect).getVisibility());
    }

    private MainActivity start(String action) {
        // commit() writes synchronously, so the activity built next reads the flag as true and
        // skips the permission flow.
        prefs.edit().putBoolean("br.com.torvelio.faq.PERMISSIONS_CHECKED", true).commit();
        return Robolectric.buildActivity(MainActivity.class, new Intent(action)).setup().get();
    }

    private void saveLogin(String password) {
        // Stores a login as the activity does after a successful page. The password must already
        // be in encrypt's form, as the later tests compare it that way.
        prefs.edit().putString(context.getString(R.string.stPrefID), "acme").putString(context.getString(R.string.stPrefUser), "ann")
                .putString(context.getString(R.string.stPrefPassword), password).putString(context.getString(R.string.stPrefOpenAIKey), "sk-1").commit();
    }

    /**
     * Starts with ACTION_MAIN; with no saved login the form is the screen shown. The key is always
     * sk-1, which matches PORTAL_LOGIN.
     */
    private MainActivity submit(String id, String user, String password) {
        MainActivity activity = start(Intent.ACTION_MAIN);
        ((TextView) activity.findViewById(R.id.tilID)).setText(id);
        ((TextView) activity.findViewById(R.id.tilUser)).setText(user);
        ((TextView) activity.findViewById(R.id.tilPassword)).setText(password);
        ((TextView) activity.findViewById(R.id.tilOpenAIKey)).setText("sk-1");
        // performClick runs the OK handler synchronously, so asserts can follow at once.
        activity.findViewById(R.id.btOK).performClick();
        return activity;
    }

    private static String loaded(MainActivity activity) {
        // Null when the WebView never loaded a URL, which tests use to show that validation
        // stopped the submission.
        return shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    private static WebViewClient client(MainActivity activity) {
        // Returns the client the activity installed, letting tests fire page events without any
        // network.
        return shadowOf((WebView) activity.findViewById(R.id.webview)).getWebViewClient();
    }

    private static String text(MainActivity activity, int id) {
        TextView view = activity.findViewById(id);
        // Null for a hidden view, so an error view that is not shown compares as null rather than
        // as its old text.
        return view.isShown() ? view.getText().toString() : null;
    }

    private String log() throws Exception {
        // FAQ.log lives in logs beside the external files directory; the read throws if the file
        // was never written.
        return new String(Files.readAllBytes(new File(context.getExternalFilesDir("/").getParent(), "logs/FAQ.log").toPath()));
    }

    private static void writeConfig(String content) throws Exception {
        // Uses the platform default charset; every content string passed here is ASCII, so the
        // bytes are the same as UTF-8.
        Files.write(new File(Environment.getExternalStorageDirectory(), "config.xml").toPath(), content.getBytes());
    }

    @Test
    public void configFileIsImportedOnceAndTheSiteOpensFromIt() throws Exception {
        // The upper-case ACME and ANN come back lower-case in preferences, and the bare & in the
        // password is kept as text.
        writeConfig("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<config>\n<package>br.com.torvelio.faq</package>\n<url>ACME</url>\n"
                + "<user>ANN</user>\n<password>se&cret</password>\n<openaikey>sk-1</openaikey>\n</config>\n");
        MainActivity activity = start(Intent.ACTION_MAIN);

        assertEquals("acme", prefs.getString(context.getString(R.string.stPrefID), ""));
        assertEquals("ann", prefs.getString(context.getString(R.string.stPrefUser), ""));
        String password = prefs.getString(context.getString(R.string.stPrefPassword), "");
        // The stored password is encrypt's output, not the plain text, and PORTAL_LOGIN receives
        // that same value.
        assertNotEquals("se&cret", password);
        assertEquals("se&cret", PasswordCrypter.decrypt(password));
        assertEquals("sk-1", prefs.getString(context.getString(R.string.stPrefOpenAIKey), ""));
        // The file is deleted after import, so a later start cannot import it again.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "config.xml").exists());
        assertEquals(String.format(PORTAL_LOGIN, password), loaded(activity));
        assertTrue(log().contains("Initializations: XML configs processed successfully."));
    }

    @Test
    public void configFileForAnotherPackageOrWithoutOneStoresNothing() throws Exception {
        // Runs once with a foreign package tag and once with none; both passes must leave
        // preferences untouched and the form showing.
        for (String packageTag : new String[]{"<package>com.other.app</package>", ""}) {
            writeConfig("<config>" + packageTag + "<url>acme</url><user>ann</user></config>");
            MainActivity activity = start(Intent.ACTION_MAIN);

            assertFalse(prefs.contains(context.getString(R.string.stPrefID)));
            assertFalse(prefs.contains(context.getString(R.string.stPrefUser)));
            assertTrue(activity.findViewById(R.id.llConnect).isShown());
        }
        // split with limit -1 keeps trailing empty parts, so the part count minus one equals the
        // number of occurrences: 2 here, one per pass.
        assertEquals(2, log().split("Wrong package name.", -1).length - 1);
    }

    @Test
    public void brokenConfigFileIsLoggedWithACrashLog() throws Exception {
        // The mismatched url and user tags make the XML unparseable.
        writeConfig("<config><url>acme</user></config>");
        start(Intent.ACTION_MAIN);

        assertTrue(log().contains("Error while processing XML configs"));
        // Exactly one crash file, whose name starts with FAQ-crashlog-, sits beside FAQ.log.
        File[] crashLogs = new File(context.getExternalFilesDir("/").getParent(), "logs").listFiles((dir, name) -> name.startsWith("FAQ-crashlog-"));
        assertEquals(1, crashLogs.length);
        String crash = new String(Files.readAllBytes(crashLogs[0].toPath()));
        // Lines end with CRLF, and Version, Location and Message come first, in that order.
        assertTrue(crash.startsWith("Version: 1.0\r\nLocation: Initializations\r\nMessage: "));
        assertTrue(crash.contains("Stacktrace: ") && crash.contains("app.xmlconfig.sync.ConfigImporter.importConfigFile"));
    }

    @Test
    public void okWithoutIdShowsTheRequiredError() {
        MainActivity activity = submit("", "ann", "secret");

        assertEquals(context.getString(R.string.error_field_required), text(activity, R.id.errorTilID));
        assertNull(loaded(activity));
    }

    @Test
    public void resetShowsTheFormAndConfigFillsItWithTheSavedLogin() {
        saveLogin(PasswordCrypter.encrypt("secret".getBytes()));
        // RESET shows the form even though a login is saved, and loads nothing.
        MainActivity reset = start("br.com.torvelio.faq.RESET");
        assertTrue(reset.findViewById(R.id.llConnect).isShown());
        assertNull(loaded(reset));

        // CONFIG fills the form from preferences, with the password decrypted back to secret.
        MainActivity config = start("br.com.torvelio.faq.CONFIG");
        assertTrue(config.findViewById(R.id.llConnect).isShown());
        assertEquals("acme", text(config, R.id.tilID));
        assertEquals("ann", text(config, R.id.tilUser));
        assertEquals("secret", text(config, R.id.tilPassword));
        assertEquals("sk-1", text(config, R.id.tilOpenAIKey));
    }

    @Test
    public void typedIdOpensThePortalWithTheEncryptedLogin() {
        // The typed ACME appears lower-cased as id=acme inside the path parameter.
        MainActivity activity = submit("ACME", "ann", "secret");

        String password = PasswordCrypter.encrypt("secret".getBytes());
        assertEquals(String.format(PORTAL_LOGIN, password), loaded(activity));
        // While the page loads, the progress area shows and the form is hidden.
        assertTrue(activity.findViewById(R.id.llProgressBar).isShown());
        assertFalse(activity.findViewById(R.id.llConnect).isShown());
    }

    @Test
    public void webAddressKeepsItsHostAndHttpsAndOneWithoutQueryShowsTheUrlError() {
        MainActivity web = submit("https://www.acme.example/app?a=1&b=2", "", "");
        assertEquals("https://acme.example/app?a=1&b=2", loaded(web));

        // Without a query string the entry is rejected with stURLError, and nothing loads.
        MainActivity noQuery = submit("acme.example/app", "ann", "secret");
        assertNull(loaded(noQuery));
        assertEquals(context.getString(R.string.stURLError), text(noQuery, R.id.errorTilID));
    }

    @Test
    public void pageFinishedAwayFromThePortalSavesTheLoginAndShowsTheWebView() {
        MainActivity activity = submit("acme", "ann", "secret");
        WebView webView = activity.findViewById(R.id.webview);
        // Calling onPageStarted and then onPageFinished for a page away from login is what makes
        // the activity save the login and switch to the WebView.
        client(activity).onPageStarted(webView, COMPANY_PAGE, null);
        client(activity).onPageFinished(webView, COMPANY_PAGE);

        assertTrue(webView.isShown());
        assertFalse(activity.findViewById(R.id.llMainScreen).isShown());
        assertEquals("acme", prefs.getString(context.getString(R.string.stPrefID), ""));
        assertEquals("ann", prefs.getString(context.getString(R.string.stPrefUser), ""));
        String password = PasswordCrypter.encrypt("secret".getBytes());
        assertEquals(password, prefs.getString(context.getString(R.string.stPrefPassword), ""));
        assertEquals("sk-1", prefs.getString(context.getString(R.string.stPrefOpenAIKey), ""));

        // A link on the company host is rewritten to the auth URL over https on that host, with
        // the link's path and query URL-encoded into path: /report?x=1&y=2 becomes
        // %2Freport%3Fx%3D1%26y%3D2.
        client(activity).shouldOverrideUrlLoading(webView, "http://acme.company.example/report?x=1&y=2");
        assertEquals("https://acme.company.example/auth?user=ann&password=" + password + "&openaikey=sk-1&path=%2Freport%3Fx%3D1%26y%3D2", loaded(activity));
    }

    @Test
    public void landingOnLoginShowsTheUserErrorAndClearsTheSavedLogin() {
        saveLogin(PasswordCrypter.encrypt("secret".getBytes()));
        MainActivity activity = start(Intent.ACTION_MAIN);
        WebView webView = activity.findViewById(R.id.webview);
        // A login path on the company host means the credentials were refused.
        String page = "http://acme.company.example/login?a=1&b=2";
        client(activity).onPageStarted(webView, page, null);
        client(activity).onPageFinished(webView, page);

        assertTrue(activity.findViewById(R.id.llConnect).isShown());
        assertFalse(webView.isShown());
        assertEquals(context.getString(R.string.stUserError), text(activity, R.id.errorTilPassword));
        assertEquals("acme", prefs.getString(context.getString(R.string.stPrefID), ""));
        // User and password are set to empty strings rather than removed, since the null default
        // is not returned, while the id is kept.
        assertEquals("", prefs.getString(context.getString(R.string.stPrefUser), null));
        assertEquals("", prefs.getString(context.getString(R.string.stPrefPassword), null));
    }

    @Test
    public void loadErrorAndTimeoutShowTheConnectionError() {
        String error = context.getString(R.string.stConnectionError) + "acme";
        MainActivity failed = submit("acme", "ann", "secret");
        // After a load error the form returns, with stConnectionError followed by the id, acme, in
        // the ID error view.
        client(failed).onReceivedError(failed.findViewById(R.id.webview), -2, "host lookup", COMPANY_PAGE);
        assertTrue(failed.findViewById(R.id.llConnect).isShown());
        assertEquals(error, text(failed, R.id.errorTilID));

        MainActivity slow = submit("acme", "ann", "secret");
        client(slow).onPageStarted(slow.findViewById(R.id.webview), COMPANY_PAGE, null);
        // After 59 idle seconds there is no error yet; the 60th second triggers it, so the timeout
        // falls between 59 and 60 seconds after onPageStarted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertNull(text(slow, R.id.errorTilID));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(slow.findViewById(R.id.llConnect).isShown());
        assertEquals(error, text(slow, R.id.errorTilID));
    }

    @Test
    public void savedSessionOpensTheSiteAtOnce() {
        String password = PasswordCrypter.encrypt("secret".getBytes());
        saveLogin(password);
        MainActivity activity = start(Intent.ACTION_MAIN);

        // With a saved login the portal URL loads during setup, and the form stays hidden.
        assertEquals(String.format(PORTAL_LOGIN, password), loaded(activity));
        assertFalse(activity.findViewById(R.id.llConnect).isShown());
    }
}
