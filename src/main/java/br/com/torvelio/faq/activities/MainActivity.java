/*
 * Runs a single screen that first walks the user through storage permission requests, then either
 * shows a form for an ID, user, password and key or opens a site in a WebView using stored values.
 * onCreate chooses between the permission chain and resumeSession based on a stored flag. The
 * permission callbacks re-enter checkPermissions until every step has been visited, then save the
 * flag and call resumeSession. resumeSession imports configuration, reads the saved values and
 * calls either showLoginForm or loadSite. loadSite turns the ID into a URL, builds currentUrl from
 * its path and query, and installs a WebViewClient whose callbacks share loadFailed,
 * timeoutActive, navigationCount and currentUrl with the activity to decide between showing the
 * page and returning to the form.
 */
package br.com.torvelio.faq.activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import app.xmlconfig.sync.ConfigImporter;
import app.xmlconfig.sync.FileLogger;
import app.xmlconfig.sync.PasswordCrypter;

import br.com.torvelio.faq.R;

import java.net.URI;
import java.net.URISyntaxException;

public class MainActivity extends AppCompatActivity {
    private SharedPreferences sharedPreferences;
    /**
     * Each flag records that its step in checkPermissions has been visited, not that the
     * permission was granted. Once all four are true and no request is pending, the chain is
     * finished.
     */
    private boolean readStorageChecked, writeStorageChecked, manageStorageChecked, allFilesChecked;
    private LinearLayout connectLayout;
    private LinearLayout mainScreenLayout;
    private LinearLayout webViewLayout;
    private LinearLayout progressBarLayout;

    /**
     * Set by the timeout, by load errors and by a rejected login so that onPageFinished stops
     * treating later page loads as a success. It is reset at the start of every loadSite.
     */
    private boolean loadFailed = false;
    private String savedId = "";
    private String savedUser = "";
    private String savedPassword = "";
    private String savedOpenAIKey = "";
    /**
     * Scheme put in front of the host whenever currentUrl is rebuilt, whatever the scheme of the
     * URL being parsed.
     */
    private String urlProtocol = "https://";
    /**
     * Last URL built from the ID and credentials. loadUrl receives it, and onPageFinished inspects
     * its host to skip pages on "portal.example".
     */
    private String currentUrl = "";
    /**
     * Read by the 60-second timeout runnable. Once onPageFinished accepts a page it is cleared, so
     * a timeout still queued does nothing.
     */
    private boolean timeoutActive = true;
    /**
     * Created at the end of resumeSession on the current thread's looper, so it is still null
     * while the first loadSite call in that method runs.
     */
    private Handler handler;
    /**
     * Counts navigation events since the last reset. onPageStarted adds one or two per page and
     * prepareUrl adds one per intercepted link; onPageFinished treats a load as done only once the
     * count reaches 2.
     */
    private int navigationCount = 0;
    /**
     * Guards the one-time reconfiguration and reload done in shouldOverrideUrlLoading. It is
     * cleared when credentials are rejected, so the next attempt configures the WebView again.
     */
    private boolean webViewConfigured = false;
    /**
     * Gate that keeps checkPermissions to one outstanding request at a time. It is set before each
     * request and cleared by the matching result callback.
     */
    private boolean permissionRequestPending;
    private InputMethodManager inputMethodManager;

    /**
     * Wipes the cookies held by the process-wide CookieManager before a fresh load, so a previous
     * session does not carry over into the next page.
     */
    private void clearCookies(WebView webView) {
        CookieSyncManager.createInstance(MainActivity.this);

        CookieManager cookieManager = CookieManager.getInstance();

        cookieManager.removeAllCookie();
    }

    /**
     * Callers leave this state through showLoginForm, which hides the progress layout again, or
     * through onPageFinished, which switches to the WebView layout.
     */
    private void showProgress(boolean isClient) {
        progressBarLayout.setVisibility(View.VISIBLE);
        connectLayout.setVisibility(View.GONE);
    }

    public static boolean isIpAddress(String str) {
        try {
            // Check null or empty
            if (str == null || str.isEmpty())
                return false;

            // There should be 4 parts separated by three .
            String[] pieces = str.split("\\.");
            // split drops trailing empty strings, so "1.2.3.4." still yields four pieces here; the
            // endsWith check further down is what rejects it.
            if (pieces.length != 4)
                return false;
            // Each part should be an int between 0 and 255
            for (String piece : pieces) {
                // parseInt accepts a leading sign, so "-1" is parsed and then rejected by the
                // range check.
                int i = Integer.parseInt(piece);
                if (i < 0 || i > 255)
                    return false;
            }
            // Last part should not end in .
            if (str.endsWith("."))
                return false;

            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static String getHostWithPort(String url) throws URISyntaxException {
        URI uri = new URI(url);
        String domain = uri.getHost();
        int port = uri.getPort();

        // Verifica se o domínio começa com "www."
        if (domain.startsWith("www.")) {
            domain = domain.substring(4);
        }

        if(port > 0){
            domain += ":" + port;
        }

        return domain;
    }

    /**
     * Issues at most one permission request per call. Every step checks permissionRequestPending
     * first, so after one request is sent the remaining steps are skipped until
     * onRequestPermissionsResult or onActivityResult clears the flag and calls back in.
     */
    private void checkPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            FileLogger.log(this, "MainActivity", "Checking Android permissions...");

            if (!readStorageChecked && !permissionRequestPending) {
                // Marked as visited before the check, so a permission already granted, or one
                // whose request has finished, is never asked again in this activity instance.
                readStorageChecked = true;
                if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                    FileLogger.log(this, "MainActivity", "Checking READ_EXTERNAL_STORAGE permission...");

                    permissionRequestPending = true;
                    // Request code 1 is handled in onRequestPermissionsResult. The all-files
                    // settings screen also uses 1, but its result arrives in onActivityResult
                    // instead, so the two do not collide.
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                }
            }

            if (!writeStorageChecked && !permissionRequestPending) {
                writeStorageChecked = true;
                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                    FileLogger.log(this, "MainActivity", "Checking WRITE_EXTERNAL_STORAGE permission...");

                    permissionRequestPending = true;
                    // Request code 2, matched by the second case in onRequestPermissionsResult.
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                }
            }

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (!manageStorageChecked && !permissionRequestPending) {
                    manageStorageChecked = true;
                    if (checkSelfPermission(Manifest.permission.MANAGE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                        FileLogger.log(this, "MainActivity", "Checking MANAGE_EXTERNAL_STORAGE permission...");

                        permissionRequestPending = true;
                        // Request code 9, matched by the third case in onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.MANAGE_EXTERNAL_STORAGE}, 9);
                    }
                }
            }
            else {
                // This permission does not exist before Android R, so the step counts as done.
                manageStorageChecked = true;
            }

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if(!allFilesChecked && !permissionRequestPending) {
                    // Set before requestAllFilesAccess runs. That method clears it itself when
                    // access is already held; otherwise onActivityResult clears it after the
                    // settings screen returns.
                    permissionRequestPending = true;

                    FileLogger.log(this, "MainActivity", "Checking STORAGE permission...");

                    this.requestAllFilesAccess();
                }
            }
            else {
                // There is no all-files screen before R, so this step is skipped.
                allFilesChecked = true;
            }

            //i salva no shared preferences que a permissão já foi checada para evitar ficar pedindo
            //sempre ao abrir o aplicativo
            if(!sharedPreferences.getBoolean("br.com.torvelio.faq.PERMISSIONS_CHECKED", false)) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // The chain ends only when no request is outstanding and every step has been
                // visited. The flag is then saved, so later launches go straight from onCreate to
                // resumeSession.
                if (!permissionRequestPending && readStorageChecked && writeStorageChecked && manageStorageChecked && allFilesChecked) {
                    editor.putBoolean("br.com.torvelio.faq.PERMISSIONS_CHECKED", true);
                    editor.apply();

                    this.resumeSession();
                }
            }
        }
    }

    /**
     * Reads the stored ID, user, password and key, then decides between the form and an immediate
     * load.
     */
    private void resumeSession() {
        //importação da configuração
        {
            ConfigImporter configImporter = ConfigImporter.getInstance(this);

            // The import runs before the preference reads below, so any values it writes into
            // these preferences are the ones this session uses.
            configImporter.importConfigFile(this, sharedPreferences);
        }

        String oldId = sharedPreferences.getString(getString(R.string.stPrefID), "");
        String oldUser = sharedPreferences.getString(getString(R.string.stPrefUser), "");
        String oldPassword = sharedPreferences.getString(getString(R.string.stPrefPassword), "");
        String oldOpenAIKey = sharedPreferences.getString(getString(R.string.stPrefOpenAIKey), "");

        // Views must be bound before showLoginForm or loadSite run, because both use the layout
        // fields set there.
        initViews();

        boolean reset = false;
        // The RESET action always opens the form, keeping whatever the saved* fields already hold.
        if ("br.com.torvelio.faq.RESET".equals(getIntent().getAction())) {
            reset = true;
        }
        // The CONFIG action also opens the form, but first copies the stored values into the
        // saved* fields so showLoginForm prefills them. An empty stored ID leaves those fields as
        // they are.
        if ("br.com.torvelio.faq.CONFIG".equals(getIntent().getAction())) {
            if(!oldId.isEmpty()) {
                this.savedId = oldId.toLowerCase();
                this.savedUser = oldUser;
                this.savedPassword = oldPassword;
                this.savedOpenAIKey = oldOpenAIKey;
            }

            reset = true;
        }

        // On a first launch there is no stored ID, so the form opens. A later launch with an ID
        // and no special action loads the site at once, passing the stored, already encrypted
        // password.
        if (oldId.isEmpty() || reset) {
            showLoginForm(true, false, false);
        }
        else {
            loadSite(oldId, oldUser, oldPassword, oldOpenAIKey);
        }

        // Created after loadSite has been called above. loadSite's synchronous failure branches
        // check it for null, while the WebViewClient callbacks run later, once it is set.
        handler = new Handler(Looper.myLooper());
    }

    /**
     * Opens the system screen where the user grants all-files access for this package, and the
     * outcome returns through onActivityResult with code 1. When the app is already an external
     * storage manager, no screen is shown and the chain is advanced here directly.
     */
    private void requestAllFilesAccess() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager()) {
                try {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                    Uri uri = Uri.fromParts("package", this.getPackageName(), null);
                    intent.setData(uri);
                    this.startActivityForResult(intent, 1);
                }
                catch (Exception ex) {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                    this.startActivityForResult(intent, 1);
                }
            }
            else {
                allFilesChecked = true;
                // Cleared here because no result callback will arrive when no screen is launched.
                permissionRequestPending = false;

                //i salva no shared preferences que a permissão já foi checada para evitar ficar pedindo
                //sempre ao abrir o aplicativo
                if(!sharedPreferences.getBoolean("br.com.torvelio.faq.PERMISSIONS_CHECKED", false)) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    if (!permissionRequestPending && readStorageChecked && writeStorageChecked && manageStorageChecked && allFilesChecked) {
                        editor.putBoolean("br.com.torvelio.faq.PERMISSIONS_CHECKED", true);
                        editor.apply();

                        this.resumeSession();
                    }
                }
            }
        }
    }

    /**
     * Hides the status and navigation bars, binds the four layouts and gives the progress layout a
     * bottom margin of one third of the screen height. For example a 1920 px tall display gives
     * 640 px; the other three sides use the dimension resource.
     */
    private void initViews() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        connectLayout = findViewById(R.id.llConnect);
        mainScreenLayout = findViewById(R.id.llMainScreen);
        webViewLayout = findViewById(R.id.llWebView);
        progressBarLayout = findViewById(R.id.llProgressBar);

        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int height = displaymetrics.heightPixels;
        int margins = (int) getResources().getDimension(R.dimen.main_screen_margin);
        p.setMargins(margins, margins, margins, height/3);
        progressBarLayout.setLayoutParams(p);

        // Kept for the OK button handler, which shows or hides the keyboard through it.
        inputMethodManager = (InputMethodManager) this.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * Rebuilds currentUrl for a link the WebView is about to follow, using the same rules as
     * loadSite. Only a URL whose query contains '&' changes currentUrl; any other URL leaves the
     * previous value, although navigationCount is still incremented. A URISyntaxException is
     * printed and otherwise ignored.
     */
    public void prepareUrl(String url, final String user, String password, String openAIKey) {
        try {
            navigationCount++;

            // Both user and password must be non-empty. The password here is the encrypted form
            // that loadSite passes in.
            boolean loginRequired = user != null && !user.isEmpty()
                    && password != null && !password.isEmpty();

            String finalUrl;
            if(url.contains("?")) {
                if(url.contains("&")) {
                    Uri uri = Uri.parse(url);
                    String urlWithoutParams = uri.getPath();
                    String parameters = uri.getQuery();

                    urlWithoutParams += "?" + parameters;

                    if (loginRequired) {
                        // Fills the login format resource with user, password, key and the encoded
                        // path plus query, in that order, so the resource needs four placeholders
                        // in that order. The result follows urlProtocol and the host from
                        // getHostWithPort.
                        finalUrl = String.format("%s%s%s", this.urlProtocol, MainActivity.getHostWithPort(url),
                                String.format(getString(R.string.stURLLogin), user, password, openAIKey, Uri.encode(urlWithoutParams)));
                    }
                    else {
                        finalUrl = String.format("%s%s%s", this.urlProtocol, MainActivity.getHostWithPort(url), urlWithoutParams);
                    }

                    currentUrl = finalUrl;

                    // A URL containing "emissorfiscal" anywhere, in any case, gets
                    // "/emissorfiscal" inserted between host and path, replacing the value just
                    // assigned.
                    if(url.toLowerCase().contains("emissorfiscal")) {
                        if(loginRequired) {
                            finalUrl = String.format(
                                    "%s%s/emissorfiscal%s", this.urlProtocol, MainActivity.getHostWithPort(url),
                                    String.format(getString(R.string.stURLLogin), user, password, openAIKey, Uri.encode(urlWithoutParams)));
                        }
                        else {
                            finalUrl = String.format("%s%s/emissorfiscal%s", this.urlProtocol, MainActivity.getHostWithPort(url), urlWithoutParams);
                        }

                        currentUrl = finalUrl;
                    }
                }
            }
        }
        catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the credential form and hides the WebView and progress layouts, prefilling the fields
     * from the saved* values. With firstCall true the form shows no errors. Otherwise, failOnUser
     * false marks the ID field with a connection error, or a URL error when failOnURL is true;
     * failOnUser true marks the password field with a user error. Each call installs a new click
     * listener on OK, replacing the previous one.
     */
    public void showLoginForm(boolean firstCall, boolean failOnUser, boolean failOnURL) {
        connectLayout.setVisibility(View.VISIBLE);
        mainScreenLayout.setVisibility(View.VISIBLE);
        webViewLayout.setVisibility(View.GONE);
        progressBarLayout.setVisibility(View.GONE);

        final EditText etID = findViewById(R.id.tilID);
        if(etID != null) {
            if (!savedId.isEmpty()) {
                etID.setText(savedId);
                etID.setSelection(etID.getText().length());
            }
        }

        if(etID != null) {
            etID.requestFocus();

            final InputMethodManager imeManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // SHOW_IMPLICIT asks for the keyboard for the focused ID field without forcing it
            // open.
            imeManager.showSoftInput(etID, InputMethodManager.SHOW_IMPLICIT);
        }

        EditText etUser = findViewById(R.id.tilUser);
        if(etUser != null) {
            if (!savedUser.isEmpty()) {
                etUser.setText(savedUser);
                etUser.setSelection(etUser.getText().length());
            }
        }

        EditText etPassword = findViewById(R.id.tilPassword);
        if(etPassword != null) {
            if (!savedPassword.isEmpty()) {
                // savedPassword holds the value produced by PasswordCrypter.encrypt, so it is
                // decrypted before being shown.
                String password = PasswordCrypter.decrypt(this.savedPassword);
                etPassword.setText(password);
                etPassword.setSelection(etPassword.getText().length());
            }
        }

        EditText etOpenAIKey = findViewById(R.id.tilOpenAIKey);
        if(etOpenAIKey != null) {
            if (!savedOpenAIKey.isEmpty()) {
                etOpenAIKey.setText(savedOpenAIKey);
                etOpenAIKey.setSelection(etOpenAIKey.getText().length());
            }
        }

        if(!firstCall) {
            if(!failOnUser) {
                LinearLayout llTilID = findViewById(R.id.llTilID);
                if(etID != null) {
                    llTilID.setBackground(getResources().getDrawable(R.drawable.edit_text_error));
                }
                TextView errorTilID = findViewById(R.id.errorTilID);
                if (errorTilID != null) {
                    String error = "";
                    if(!failOnURL) {
                        // The connection error is the message resource followed by the text
                        // currently in the ID field.
                        error = getResources().getString(R.string.stConnectionError) + etID.getText();
                    }
                    else {
                        error = getResources().getString(R.string.stURLError);
                    }
                    errorTilID.setText(error);
                    errorTilID.setVisibility(View.VISIBLE);
                }
            }
            else {
                LinearLayout llTilPassword = findViewById(R.id.llTilPassword);
                if(etPassword != null) {
                    llTilPassword.setBackground(getResources().getDrawable(R.drawable.edit_text_error));
                }
                TextView errorTilPassword = findViewById(R.id.errorTilPassword);
                if(errorTilPassword != null) {
                    String error = getResources().getString(R.string.stUserError);
                    errorTilPassword.setText(error);
                    errorTilPassword.setVisibility(View.VISIBLE);
                }
            }
        }

        Button btOK = findViewById(R.id.btOK);
        if(btOK != null) {
            // An empty ID marks the field as required and returns focus to it without loading
            // anything. Otherwise the user, password and key are read, the keyboard is hidden, the
            // password is encrypted and loadSite is called.
            btOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean cancel = false;
                    View focusView = null;

                    if(etID != null) {

                        String id = etID.getText().toString();
                        String user = "";
                        String password = "";
                        String openAIKey = "";

                        // With an empty ID the user and password stay empty, but nothing is
                        // submitted because cancel is set.
                        if(!id.isEmpty()) {
                            if (etUser != null && etPassword != null) {
                                user = etUser.getText().toString();
                                password = etPassword.getText().toString();
                            }
                        }
                        else {
                            LinearLayout llTilID = findViewById(R.id.llTilID);
                            if(llTilID != null) {
                                llTilID.setBackground(getResources().getDrawable(R.drawable.edit_text_error));
                            }
                            TextView errorTilID = findViewById(R.id.errorTilID);
                            if(errorTilID != null) {
                                errorTilID.setVisibility(View.VISIBLE);
                                String error = getResources().getString(R.string.error_field_required);
                                errorTilID.setText(error);
                            }
                            cancel = true;
                            focusView = etID;
                            etID.requestFocus();

                            inputMethodManager.showSoftInput(etID, InputMethodManager.SHOW_IMPLICIT);
                        }

                        if(etOpenAIKey != null) {
                            openAIKey = etOpenAIKey.getText().toString();
                        }

                        if (cancel && focusView != null) {
                            focusView.requestFocus();
                        }
                        else {
                            inputMethodManager.hideSoftInputFromWindow(etID.getWindowToken(),0);

                            // getBytes uses the platform default charset. From here on only the
                            // encrypted form travels to loadSite and the preferences, and
                            // showLoginForm later decrypts it.
                            password = PasswordCrypter.encrypt(password.getBytes());

                            loadSite(id, user, password, openAIKey);
                        }
                    }
                }
            });
        }
    }

    /**
     * Starts a load for an ID the user typed or that was stored. The ID becomes a URL and
     * currentUrl is built from its path and query. A WebViewClient sharing the activity's state is
     * installed, cookies are cleared and currentUrl is loaded. A URL without a query containing
     * '&', or one that URI cannot parse, ends at the form with the URL error instead.
     */
    public void loadSite(String idURL, final String user, final String password, final String openAIKey) {
        this.loadFailed = false;
        this.timeoutActive = true;
        // The password is the encrypted form, so this only checks that both values are non-empty.
        final boolean loginRequired = user != null && !user.isEmpty()
                && password != null && !password.isEmpty();

        // The ID is stored lowercased so the form prefills it that way after a failure;
        // savedPassword is left unchanged here.
        this.savedId = idURL.toLowerCase();
        this.savedUser = user;
        this.savedOpenAIKey = openAIKey;

        showProgress(true);

        String url;
        if(isIpAddress(idURL)) {
            url = String.format("http://%s", idURL);
        }
        else {
            if (Patterns.WEB_URL.matcher(idURL).matches()) {
                if(!idURL.toLowerCase().startsWith("http://") && !idURL.toLowerCase().startsWith("https://")) {
                    url = String.format("http://%s", idURL.toLowerCase());
                }
                else {
                    if(idURL.toLowerCase().startsWith("https://")) {
                        this.urlProtocol = "https://";
                    }
                    url = idURL.toLowerCase();
                }
            }
            else {
                url = String.format("%s%s", this.getString(R.string.stURLPart), idURL.toLowerCase());
            }
        }

        // The same WebView is reused on every call, and setWebViewClient below replaces the client
        // installed by any earlier call.
        final WebView webview = findViewById(R.id.webview);
        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Every new page start shows the progress layout again and arms a new 60-second
                // timeout.
                showProgress(true);

                //se a página não terminar de carregar em 60 segundos, volta para o formulário
                Runnable timeoutRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // The timeout acts only while no page has been accepted. It then marks the
                        // load as failed and reopens the form with the connection error.
                        if (timeoutActive) {
                            showProgress(false);
                            loadFailed = true;
                            navigationCount = 0;

                            handler.removeMessages(0);

                            showLoginForm(false, false, false);
                        }
                    }
                };

                try {
                    // Adds one count per page start, plus one more below when currentUrl's host
                    // does not start with "portal.example". A single start on another host
                    // therefore reaches 2 and lets onPageFinished accept the page.
                    navigationCount++;

                    // Same rebuilding as in prepareUrl, applied to the URL that is starting, so
                    // currentUrl follows the page being loaded.
                    if(url.contains("?")) {
                        if(url.contains("&")) {
                            Uri uri = Uri.parse(url);
                            String urlWithoutParams = uri.getPath();
                            String parameters = uri.getQuery();

                            urlWithoutParams += "?" + parameters;

                            if (loginRequired) {
                                currentUrl = String.format("%s%s%s", urlProtocol, MainActivity.getHostWithPort(url),
                                        String.format(getString(R.string.stURLLogin), user, password, openAIKey, Uri.encode(urlWithoutParams)));
                            } else {
                                currentUrl = String.format("%s%s%s", urlProtocol, MainActivity.getHostWithPort(url), urlWithoutParams);
                            }

                            if(url.toLowerCase().contains("emissorfiscal")) {
                                if(loginRequired) {
                                    currentUrl = String.format("%s%s/emissorfiscal%s", urlProtocol, MainActivity.getHostWithPort(url), String.format(getString(R.string.stURLLogin), user, password, openAIKey, Uri.encode(urlWithoutParams)));
                                }
                                else {
                                    currentUrl = String.format("%s%s/emissorfiscal%s", urlProtocol, MainActivity.getHostWithPort(url), urlWithoutParams);
                                }
                            }
                        }
                    }

                    // The check uses currentUrl rather than the starting URL, so it reflects the
                    // last URL built from a query containing '&'.
                    String domain = currentUrl.toLowerCase().replace("http://", "").replace("https://", "");
                    if(!domain.startsWith("portal.example")) {
                        navigationCount++;
                    }
                }
                catch (URISyntaxException e) {
                    e.printStackTrace();
                }

                // 60000 ms is the 60-second limit, posted on the handler that resumeSession
                // created.
                handler.postDelayed(timeoutRunnable, 60000);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Pages whose currentUrl host starts with "portal.example" are never accepted
                // here, so for them only the timeout or an error ends the progress state.
                String domain = currentUrl.toLowerCase().replace("http://", "").replace("https://", "");
                if(!domain.startsWith("portal.example")) {
                    // A load on another host has navigationCount 2 after its first onPageStarted,
                    // so its first onPageFinished switches to the WebView. A failed load has
                    // loadFailed set and is ignored.
                    if(!loadFailed && navigationCount >= 2) {
                        handler.removeMessages(0);
                        timeoutActive = false;

                        navigationCount = 0;

                        showProgress(false);

                        SharedPreferences.Editor editor = sharedPreferences.edit();

                        // The ID is stored as soon as a page is accepted, even when the login is
                        // then rejected.
                        editor.putString(getString(R.string.stPrefID), idURL.toLowerCase());

                        mainScreenLayout.setVisibility(View.GONE);
                        webViewLayout.setVisibility(View.VISIBLE);

                        if(loginRequired) {
                            // With credentials, landing on a URL containing "/mobile" or "/login"
                            // counts as a rejected login. The form reopens with the user error,
                            // the stored user, password and key are blanked and webViewConfigured
                            // is reset.
                            if (url.contains("/mobile") || url.contains("/login")) {
                                loadFailed = true;
                                navigationCount = 0;

                                showLoginForm(false, true, false);

                                editor.putString(getString(R.string.stPrefUser), "");
                                editor.putString(getString(R.string.stPrefPassword), "");
                                editor.putString(getString(R.string.stPrefOpenAIKey), "");

                                webViewConfigured = false;
                            }
                            else {
                                editor.putString(getString(R.string.stPrefUser), user);
                                // The stored password is the encrypted form received by loadSite,
                                // matching what showLoginForm decrypts.
                                editor.putString(getString(R.string.stPrefPassword), password);
                                editor.putString(getString(R.string.stPrefOpenAIKey), openAIKey);
                            }
                        }

                        // All the puts above are applied together in this single apply.
                        editor.apply();
                    }
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Any load error ends the attempt. The progress is hidden, pending handler
                // messages with what 0 are removed and the form reopens with the connection error.
                showProgress(false);
                loadFailed = true;
                navigationCount = 0;

                handler.removeMessages(0);

                showLoginForm(false, false, false);
            }

            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri url = request.getUrl();
                prepareUrl(url.toString(), user, password, openAIKey);

                if(!webViewConfigured) {
                    webViewConfigured = true;

                    clearCookies(webview);

                    webview.getSettings().setJavaScriptEnabled(true);
                    webview.getSettings().setDomStorageEnabled(true);
                    webview.getSettings().setAllowContentAccess(true);

                    if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        webview.getSettings().setMediaPlaybackRequiresUserGesture(false);
                    }

                    webview.loadUrl(currentUrl);
                }

                return false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                prepareUrl(url, user, password, openAIKey);

                if(!webViewConfigured) {
                    webViewConfigured = true;

                    clearCookies(webview);

                    webview.getSettings().setJavaScriptEnabled(true);
                    webview.getSettings().setDomStorageEnabled(true);
                    webview.getSettings().setAllowContentAccess(true);

                    if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        webview.getSettings().setMediaPlaybackRequiresUserGesture(false);
                    }

                    webview.loadUrl(currentUrl);
                }

                return false;
            }
        };
        webview.setWebViewClient(webViewClient);

        try {
            // Same rebuilding as in prepareUrl. It must succeed before anything is loaded, because
            // currentUrl is what loadUrl receives at the end.
            if(url.contains("?")) {
                if(url.contains("&")) {
                    Uri uri = Uri.parse(url);
                    String urlWithoutParams = uri.getPath();
                    String parameters = uri.getQuery();

                    urlWithoutParams += "?" + parameters;

                    if (loginRequired) {
                        currentUrl = String.format("%s%s%s", urlProtocol, MainActivity.getHostWithPort(url),
                                String.format(getString(R.string.stURLLogin), user, password, openAIKey, Uri.encode(urlWithoutParams)));
                    }
                    else {
                        currentUrl = String.format("%s%s%s", urlProtocol, MainActivity.getHostWithPort(url), urlWithoutParams);
                    }

                    if(url.toLowerCase().contains("emissorfiscal")) {
                        if(loginRequired) {
                            currentUrl = String.format("%s%s/emissorfiscal%s", urlProtocol, MainActivity.getHostWithPort(url), String.format(getString(R.string.stURLLogin), user, password, openAIKey, Uri.encode(urlWithoutParams)));
                        }
                        else {
                            currentUrl = String.format("%s%s/emissorfiscal%s", urlProtocol, MainActivity.getHostWithPort(url), urlWithoutParams);
                        }
                    }
                }
                else {
                    // A query without '&' counts as an invalid URL. The form reopens with the URL
                    // error and nothing is loaded.
                    showProgress(false);
                    loadFailed = true;
                    navigationCount = 0;

                    // handler is null during the first load from resumeSession, which creates it
                    // afterwards.
                    if(handler != null) {
                        handler.removeMessages(0);
                    }

                    showLoginForm(false, false, true);

                    return;
                }
            }
            else {
                showProgress(false);
                loadFailed = true;
                navigationCount = 0;

                if(handler != null) {
                    handler.removeMessages(0);
                }

                showLoginForm(false, false, true);

                return;
            }
        }
        catch (URISyntaxException e) {
            // A URI parse failure also reopens the form with the URL error, without changing the
            // progress or timeout state.
            e.printStackTrace();
            showLoginForm(false, false, true);
            return;
        }

        // Cookies are cleared and the settings applied before the first load, so the page starts
        // without cookies from an earlier session.
        clearCookies(webview);

        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setDomStorageEnabled(true);
        webview.getSettings().setAllowContentAccess(true);

        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webview.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }

        webview.loadUrl(currentUrl);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
                allFilesChecked = true;
                permissionRequestPending = false;

                // requestAllFilesAccess launches the screen only on R and above, so this check
                // matches how the request was made.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    FileLogger.log(this, "MainActivity", String.format("Storage Permission Result: %s", String.valueOf(Environment.isExternalStorageManager())));

                    //i salva no shared preferences que a permissão já foi checada para evitar ficar pedindo
                    //sempre ao abrir o aplicativo
                    if(!sharedPreferences.getBoolean("br.com.torvelio.faq.PERMISSIONS_CHECKED", false)) {
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        if (readStorageChecked && writeStorageChecked && manageStorageChecked && allFilesChecked) {
                            editor.putBoolean("br.com.torvelio.faq.PERMISSIONS_CHECKED", true);
                            editor.apply();

                            this.resumeSession();
                        }
                    }
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // A private preferences file, named by the resource, holds every stored value and the
        // permissions flag.
        sharedPreferences = getSharedPreferences(this.getString(R.string.stPreferences), MODE_PRIVATE);

        if(!sharedPreferences.getBoolean("br.com.torvelio.faq.PERMISSIONS_CHECKED", false)) {
            checkPermissions();
        }
        else {
            this.resumeSession();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults array counts as not granted.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

        switch (requestCode) {
            case 1:
                FileLogger.log(this, "MainActivity", String.format("Read External Permission Result: %s", String.valueOf(granted)));
                permissionRequestPending = false;
                break;

            case 2:
                FileLogger.log(this, "MainActivity", String.format("Write External Permission Result: %s", String.valueOf(granted)));
                permissionRequestPending = false;
                break;

            case 9:
                FileLogger.log(this, "MainActivity", String.format("Manage External Permission Result: %s", String.valueOf(true)));
                permissionRequestPending = false;
                break;
        }

        //i salva no shared preferences que a permissão já foi checada para evitar ficar pedindo
        //sempre ao abrir o aplicativo
        if(!sharedPreferences.getBoolean("br.com.torvelio.faq.PERMISSIONS_CHECKED", false)) {
            this.checkPermissions();

            SharedPreferences.Editor editor = sharedPreferences.edit();
            // checkPermissions may already have saved the flag and called resumeSession during the
            // call just above. The flag is read again here so resumeSession does not run twice.
            if (!permissionRequestPending && readStorageChecked && writeStorageChecked && manageStorageChecked && allFilesChecked
                    && !sharedPreferences.getBoolean("br.com.torvelio.faq.PERMISSIONS_CHECKED", false)) {
                editor.putBoolean("br.com.torvelio.faq.PERMISSIONS_CHECKED", true);
                editor.apply();

                this.resumeSession();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Disables the transition animation when the activity comes back to the front.
        overridePendingTransition(0, 0);
    }
}
