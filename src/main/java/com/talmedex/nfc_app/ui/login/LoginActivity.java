/*
 * Runs the login screen. The form fragment calls back here with typed credentials or with a
 * fingerprint request. Credentials are validated, any branch after a slash is split off the
 * domain, and a tagged login request goes on the shared Volley queue. A successful reply stores
 * the session, opens the home screen and finishes this one. On creation it can log in straight
 * away from saved preferences, and each resume scrapes the app's store page for a version string
 * that may raise an update dialog.
 */
package com.talmedex.nfc_app.ui.login;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.garteno.digital_authentication.AuthResult;
import com.garteno.digital_authentication.AuthSource;
import com.garteno.digital_authentication.Authenticator;
import com.garteno.digital_authentication.lock.FingerDialogs;
import com.talmedex.nfc_app.R;
import com.talmedex.nfc_app.client.LoginRequest;
import com.talmedex.nfc_app.client.common.response.LoginResponse;
import com.talmedex.nfc_app.settings.AppSession;
import com.talmedex.nfc_app.settings.SessionManager;
import com.talmedex.nfc_app.service.manager.RequestManager;
import com.talmedex.nfc_app.ui.HomeActivity;
import com.talmedex.nfc_app.ui.base.BaseActivity;
import com.talmedex.nfc_app.utils.AppPreferences;
import com.talmedex.nfc_app.utils.AppUtils;
import com.talmedex.nfc_app.utils.DeviceIdUtils;
import com.talmedex.nfc_app.utils.NetworkHelper;

import java.util.regex.Pattern;

import org.jsoup.Jsoup;

public class LoginActivity extends BaseActivity implements LoginFragment.LoginFragmentDelegate {
    
    /**
     * Used both as the log tag and as the Volley request tag, so onDestroy can cancel every login
     * request this screen has queued.
     */
    private final String logTag = "LoginActivity";
    /**
     * Kept so that onPause can dismiss it and a finished version check can tell whether an update
     * dialog is already showing.
     */
    private Dialog updateDialog;
    
    // digitalAuth
    private final static Pattern domainPattern = Pattern.compile("^[A-Za-z0-9\\-\\.]+\\.[A-Za-z0-9\\-\\.]+");
    /**
     * The fingerprint prompt. startDigitalAuth only proceeds while it is showing, and a new
     * fingerprint request dismisses the previous prompt first.
     */
    private FingerDialogs.SimpleFingerDialog authDialog;
    /**
     * Set by each form login that passes validation and the permission check. When set, a
     * successful reply reports the authenticator state and finishes the pending authentication.
     */
    private boolean digitalAuthPending = false;
    // end digitalAuth

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Init Login Fragment
        LoginFragment loginFragment = LoginFragment.newInstance();
        // Replace rather than add, so a recreated activity keeps a single form fragment under this
        // tag.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_login, loginFragment, "LOGIN_FRAGMENT_TAG").commit();

        Intent intent = getIntent();

        // auto login check
        // show login form if user specifies via intent or
        // auto login is not turned on
        boolean notAutoLogin = intent.getBooleanExtra("com.talmedex.nfc_app.extra.notautologin", false);
        boolean autoLogin = AppPreferences.isLastAutoLogin();
        boolean fingerPrintEnable = SessionManager.getInstance(this).isFingerprintEnabled();
        // Users with fingerprint login enabled skip auto login here and start from the fingerprint
        // prompt instead. Auto login goes through onLoginRequested, so saved values are validated
        // and split again. For example, saved "a.com" with an empty branch becomes "a.com/", which
        // the splitter trims back to "a.com".
        if (autoLogin && !notAutoLogin && !fingerPrintEnable) {
            // the branch was split off the saved domain at the last login; join it back
            String domain = AppPreferences.getLastDomain() + "/" + AppPreferences.getApiBranchApp();
            String userId = AppPreferences.getLastUsername();
            String password = AppPreferences.getLastPassword();
            onLoginRequested(domain, userId, password, autoLogin);
        }

        // A launch from startAfterLogout opens the fingerprint prompt at once, if fingerprint
        // login is enabled.
        if (handleLogoutIntent(intent)) return;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new task on each resume, because an AsyncTask instance can execute only once.
        new VersionCheckTask().execute();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the reference lets a version check after the next resume show the dialog again.
        if (updateDialog != null && updateDialog.isShowing()) {
            updateDialog.dismiss();
            updateDialog = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        RequestManager.getInstance(this).getRequestQueue().cancelAll(logTag);
    }

    private void doLogin(String domain, final String userId, String password, final boolean autoLogin) {
        // Without a connection it shows a toast and returns before anything is saved or any
        // progress is shown.
        if (!NetworkHelper.isNetworkConnected(this)) {
            Toast.makeText(this, getString(R.string.err_login_wifi_error), Toast.LENGTH_SHORT).show();
            return;
        }

        // Saved before the request is sent. The domain (already stripped of its branch), user,
        // password and auto-login choice therefore persist even when the login then fails.
        AppPreferences.saveLastLogin(domain, userId, password, autoLogin);
        showLoading(); 
        String deviceUniqueId = DeviceIdUtils.getDeviceId(this);
        AppPreferences.setDeviceId(deviceUniqueId); 
        String deviceName = DeviceIdUtils.getDeviceName();
        Request<LoginResponse> loginLegacyRequest = new LoginRequest(this, domain, userId, password, deviceUniqueId, deviceName,
                new Response.Listener<LoginResponse>() {

                    @Override
                    public void onResponse(LoginResponse response) {

                        // Called before any branch, so every outcome clears the loading state set
                        // by showLoading.
                        hideProgress(false);
                        if (response != null) {
                            // Either flag counts as success: isSuccess(), or an ok field exactly
                            // equal to "1".
                            if (response.isSuccess() || (null != response.getOk() && response.getOk().equals("1"))) {
                                AppPreferences.setNewApi(response.getNew_api());
                                
                                AppSession.AppConfig.getInstance().setSession(response.getSession(),
                                        response.getHmail_key(), response.getPwd_change(), response.getDomain());

                                // The authenticator is asked for its state, and a failed report
                                // marks authentication as pending again. finishAuth then closes
                                // the current attempt.
                                if (digitalAuthPending) {
                                    SessionManager.getInstance(LoginActivity.this).getAuthenticator().reportState(new Authenticator.ResultCallback() {
                                        @Override
                                        public void onResult(boolean success, AuthResult res, AuthSource source) {
                                            if (!success) {
                                                SessionManager.getInstance(LoginActivity.this).setAuthPending(true);
                                            }
                                        }
                                    });
                                    SessionManager.getInstance(LoginActivity.this).finishAuth();
                                }

                                // Home is started before finish, so the task is never left without
                                // a screen.
                                openHome();
                                finish();
                            } else {
                                Toast.makeText(LoginActivity.this, response.getMsg(), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(LoginActivity.this, getString(R.string.login_error_msg_3), Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Every network or server error shows the same generic message, and the
                        // stack trace goes to the log.
                        hideProgress(false);
                        Toast.makeText(LoginActivity.this, getString(R.string.login_error_msg_2),
                                Toast.LENGTH_SHORT).show();
                        error.printStackTrace();
                    }

                });
        loginLegacyRequest.setTag(logTag);
        RequestManager.getInstance(this).addToRequestQueue(loginLegacyRequest);
    }

    private void openHome() {
        Intent homeIntent = new Intent(this, HomeActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing home instance and clears whatever is above
        // it.
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(homeIntent);
    }

    /**
     * Opens the form with auto login still allowed. CLEAR_TOP returns to an existing login
     * instance instead of stacking a new one.
     */
    public static void start(Context context) {
        Intent loginActivityIntent = new Intent(context, LoginActivity.class);
        loginActivityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(loginActivityIntent);
    }
    
    /**
     * Start and show login form, do not auto login after reaching the form.
     */
    public static void startAfterLogout(Context context) {
        Intent loginActivityIntent = new Intent(context, LoginActivity.class);
        loginActivityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The action makes handleLogoutIntent open the fingerprint prompt, and the extra makes
        // onCreate skip auto login.
        loginActivityIntent.setAction("ACTION_SHOW_LOGIN_AFTER_LOGOUT");
        loginActivityIntent.putExtra("com.talmedex.nfc_app.extra.notautologin", true);
        context.startActivity(loginActivityIntent);
    }

    /**
     * Returns an empty string when the input is valid, otherwise the message to show; the caller
     * tests the result with TextUtils.isEmpty. The regex needs at least one dot between allowed
     * characters, so "a.com" passes and "localhost" fails. A domain with "/" skips the regex
     * entirely.
     */
    private String validateInput(String domain, String userId, String password) {
        if ((domain.length() == 0) || (userId.length() == 0) || (password.length() == 0)) {
            return getString(R.string.login_error_msg_fill_input);
        } else if (!domain.contains("/") && !domainPattern.matcher(domain).matches()) { // Perform regex domain
                                                                                        // validation only when domain
                                                                                        // doesn't contain the "/" part
            return getString(R.string.login_error_msg_invalid_domain);
        } else {
            return "";
        }
    }

    @Override
    public void onLoginRequested(String domain, String userId, String password, boolean autologin) {
        String validationError = validateInput(domain, userId, password);
        if (!TextUtils.isEmpty(validationError)) {
            Toast.makeText(this, validationError, Toast.LENGTH_SHORT).show();
        } else {
            // Splits a single "domain/branch" value. "a.com/b" gives domain "a.com" and branch
            // "b". "a.com/" splits into one part, because trailing empty parts are dropped, and
            // loses its slash. "a.com/b/c" is left whole with an empty branch. The branch is
            // always stored, so an empty one clears the previous value.
            String branch = "";
            if (domain.contains("/")) {
                String[] domainSplit = domain.split("/");
                int domainSplitLength = domainSplit.length;
                if (domainSplitLength == 2) { 
                    domain = domainSplit[0];
                    branch = domainSplit[1];
                } else if (domain.endsWith("/")) { 
                    domain = domain.substring(0, domain.length() - 1); 
                }
            }
            AppPreferences.setApiBranchApp(branch);

            AppUtils.prepareForLogin(this);

            // When checkPermissionPhoneState returns false, nothing is sent and digitalAuthPending
            // keeps its previous value.
            if (checkPermissionPhoneState()) {
                digitalAuthPending = true;
                doLogin(domain, userId, password, autologin);
            }
        }
    }

    @Override
    public void onFingerprintRequested() {

        // Does nothing unless fingerprint login is enabled. Cancelling the dialog clears the
        // pending flag.
        if (SessionManager.getInstance(this).isFingerprintEnabled()) {
            if (authDialog != null && authDialog.isShowing())
                authDialog.dismiss();
            authDialog = new FingerDialogs.SimpleFingerDialog(this, new FingerDialogs.EmptyDialogCallback() {
                @Override
                public void onCancel() {
                    SessionManager.getInstance(LoginActivity.this).setAuthPending(false);
                }
            });
            // Shown before startDigitalAuth, because that method returns at once unless the dialog
            // is showing.
            authDialog.show();
            startDigitalAuth();
        }
    }

    private void startDigitalAuth() {
        if (SessionManager.getInstance(this).isFingerprintEnabled()) {

            if (authDialog == null || !authDialog.isShowing())
                return;
            // Clears the pending flag before authenticating; the callback decides what happens
            // next.
            SessionManager.getInstance(this).setAuthPending(false);
            SessionManager.getInstance(this).getAuthenticator().authenticate(new Authenticator.ResultCallback() {
                @Override
                public void onResult(boolean success, AuthResult res, AuthSource source) {
                    if (success) {
                        authDialog.dismiss();
                        LoginActivity activity = LoginActivity.this;
                        String domain = AppPreferences.getLastDomain();
                        String user = AppPreferences.getLastUsername();
                        // The stored token key is sent in place of the password, with auto login
                        // off, and the saved domain carries no branch. finishAuth runs even when a
                        // field is empty and no request is sent.
                        String pass = SessionManager.getInstance(activity).getCredentials().getTokenKey();
                        if (!TextUtils.isEmpty(domain) && !TextUtils.isEmpty(user) && !TextUtils.isEmpty(pass))
                            doLogin(domain, user, pass, false);
                        SessionManager.getInstance(activity).finishAuth();
                    } else {
                        // A retryable failure keeps the dialog open, plays feedback unless it is a
                        // state error, and toasts the message. Once the result is done, the dialog
                        // closes and the pending flag is cleared.
                        if (res.isRetryable()) {
                            if (authDialog != null && !res.isStateError())
                                authDialog.playFeedback();
                            Toast.makeText(LoginActivity.this, res.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                        if (res.isDone()) {
                            if (authDialog != null && authDialog.isShowing())
                                authDialog.dismiss();
                            SessionManager.getInstance(LoginActivity.this).setAuthPending(false);
                        }
                    }
                }
            });
        }
    }

    private boolean handleLogoutIntent(Intent intent) {
        boolean logout = "ACTION_SHOW_LOGIN_AFTER_LOGOUT".equals(intent.getAction());
        if(logout) onFingerprintRequested();
        return logout;
    }

    /**
     * The dialog is shown only when both versions are known and the installed one compares lower.
     * Any exception, such as an unparsable version part, is logged and nothing is shown.
     */
    private void checkForUpdate(String newVersion) {
        final String appPackageName = getApplicationContext().getPackageName();
        try {
            String currenVersion = DeviceIdUtils.getAppVersion(LoginActivity.this);
            if (newVersion != null && currenVersion != null) {
                if (compareVersions(currenVersion, newVersion) < 0) {
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {

                            // Tries the market scheme first and falls back to the web page when no
                            // app handles that scheme.
                            case DialogInterface.BUTTON_POSITIVE:
                                try {
                                    startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("market://details?id=" + appPackageName)));
                                } catch (ActivityNotFoundException anfe) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                            .parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                }
                                break;

                            // Declining the update closes the login screen as well.
                            case DialogInterface.BUTTON_NEGATIVE:
                                dialog.dismiss();
                                LoginActivity.this.finish();
                                break;
                            }
                        }
                    };

                    updateDialog = buildDialog(LoginActivity.this, getString(R.string.dialog_title_update),
                            getString(R.string.dialog_msg_update), getString(R.string.cancel), getString(R.string.ok),
                            listener);
                    updateDialog.show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Compares dotted versions part by part, numeric parts by value (1.10 is newer than 1.9). */
    private static int compareVersions(String current, String latest) {
        // Only the shared parts are compared. "2.0" against "10.0" compares 2 with 10 as numbers
        // and returns negative. A non-numeric part such as "1b" is compared as text, ignoring
        // case. When all shared parts are equal, the longer version is newer: "1.2" against
        // "1.2.1" returns negative, so an update is offered. A digit run too long for a long
        // throws NumberFormatException, which checkForUpdate catches.
        String[] a = current.split("\\."), b = latest.split("\\.");
        for (int i = 0; i < Math.min(a.length, b.length); i++) {
            int c = a[i].matches("\\d+") && b[i].matches("\\d+")
                    ? Long.compare(Long.parseLong(a[i]), Long.parseLong(b[i])) : a[i].compareToIgnoreCase(b[i]);
            if (c != 0) return c;
        }
        return Integer.compare(a.length, b.length);
    }

    /**
     * doInBackground runs off the main thread, and its result arrives in onPostExecute on the main
     * thread.
     */
    private class VersionCheckTask extends AsyncTask<String, String, String> {

        String newVersion;

        @Override
        protected String doInBackground(String... params) {
            try {
                // Any failure leaves newVersion null, and checkForUpdate ignores a null version.
                // Failures include network errors, the 30000 ms timeout, or no element matching
                // the selector, where first() returns null and text() throws.
                newVersion = Jsoup
                        .connect("https://play.google.com/store/apps/details?id="
                                + LoginActivity.this.getApplicationContext().getPackageName() + "&hl=en")
                        .timeout(30000).userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
                        .referrer("http://www.google.com")
                        .get()
                        .select("div.hAyfc:nth-child(4) > span:nth-child(2) > div:nth-child(1) > span:nth-child(1)")
                        .first().text();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.d(logTag, "newVersion: " + newVersion);
            return newVersion;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // the screen may have stopped, or shown the dialog of an earlier check, while this one ran
            if (resumed && (updateDialog == null || !updateDialog.isShowing())) {
                checkForUpdate(result);
            }
        }
    }

}
