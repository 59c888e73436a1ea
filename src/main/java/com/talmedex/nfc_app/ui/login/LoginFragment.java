/*
 * Builds the login form and forwards its actions to the hosting activity through
 * LoginFragmentDelegate. The login button sends the trimmed domain and user, the untrimmed
 * password and the auto-login switch; the fingerprint row asks for fingerprint login. The saved
 * domain and user are restored once the activity is created. Edits to either field are debounced
 * through a handler, and the delayed check shows either the fingerprint row or the auto-login row,
 * depending on whether a fingerprint is registered for that pair.
 */
package com.talmedex.nfc_app.ui.login;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.talmedex.nfc_app.R;
import com.talmedex.nfc_app.settings.SessionManager;
import com.talmedex.nfc_app.ui.base.BaseProgressFragment;
import com.talmedex.nfc_app.utils.AppPreferences;
import com.maksim88.passwordedittext.PasswordEditText;

import java.lang.ref.WeakReference;

public class LoginFragment extends BaseProgressFragment {

    private EditText domainInput;
    private EditText userIdInput;
    private PasswordEditText passwordInput;
    private Button loginButton;
    private SwitchCompat autoLoginSwitch;

    /**
     * Set in onAttach and cleared in onDetach. Click handlers check it for null, so a click after
     * detaching is ignored.
     */
    private LoginFragmentDelegate delegate;

    // digitalAuth
    private Handler handler = new Handler();
    /**
     * The latest domain and user text read by the credential check. The text watchers and
     * restoreSavedInputs update them.
     */
    private String userIdText;
    private String domainText;
    /**
     * A single shared instance, so that removeCallbacks can find and cancel the pending check.
     */
    private LoginFragment.CredentialCheckRunnable credentialCheckRunnable = new LoginFragment.CredentialCheckRunnable(this);
    private ViewGroup fingerprintLayout;
    private ViewGroup autoLoginLayout;
    // end digitalAuth

    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails at attach time when the host cannot receive the callbacks.
        if (activity instanceof LoginFragmentDelegate) {
            delegate = (LoginFragmentDelegate) activity;
        } else {
            throw new ClassCastException(activity.toString() + "must implement LoginFragmentDelegate");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        delegate = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_login, container, false);
        // Add digitalAuth hook
        fingerprintLayout = (ViewGroup) rootView.findViewById(R.id.vg_finger_print);
        autoLoginLayout = (ViewGroup) rootView.findViewById(R.id.vg_auto_login);
        // End digitalAuth hook
        domainInput = (EditText) rootView.findViewById(R.id.edt_domain);
        userIdInput = (EditText) rootView.findViewById(R.id.edt_userid);
        passwordInput = (PasswordEditText) rootView.findViewById(R.id.edt_password);
        loginButton = (Button) rootView.findViewById(R.id.btn_login);
        autoLoginSwitch = (SwitchCompat) rootView.findViewById(R.id.switch_autologin);

        // Listeners
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (delegate != null) {
                    // The password is not trimmed, so leading or trailing spaces stay part of it.
                    delegate.onLoginRequested(domainInput.getText().toString().trim(),
                            userIdInput.getText().toString().trim(),
                            passwordInput.getText().toString(),
                            isAutoLoginChecked()
                    );
                }
            }
        });

        // Handle fingerprint layout
        boolean digitalAuth = SessionManager.getInstance(getActivity()).isFingerprintEnabled();
        // The initial rows follow the global fingerprint flag, and a later credential check may
        // switch them.
        fingerprintLayout.setVisibility(digitalAuth ? View.VISIBLE : View.GONE);
        autoLoginLayout.setVisibility(digitalAuth ? View.GONE : View.VISIBLE);

        fingerprintLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (delegate != null) {
                    delegate.onFingerprintRequested();
                }
            }
        });

        domainInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                domainText = s.toString();
                // Each edit cancels the pending check and posts a new one 300 ms later. Typing
                // "abc" quickly therefore runs a single check, 300 ms after the last key.
                handler.removeCallbacks(credentialCheckRunnable);
                handler.postDelayed(credentialCheckRunnable, 300);
            }
        });

        userIdInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                userIdText = s.toString();
                // Same debounce as the domain field, sharing the same runnable, so an edit in
                // either field restarts one common timer.
                handler.removeCallbacks(credentialCheckRunnable);
                handler.postDelayed(credentialCheckRunnable, 300);
            }
        });
        // End Listener

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so every input view read by the restore already exists.
        restoreSavedInputs();
    }

    private boolean isAutoLoginChecked() {
        return autoLoginSwitch.isChecked();
    }

    private void restoreSavedInputs() {
        // setText fires the text watchers, so restoring also posts a credential check 300 ms
        // later, whose result can replace the visibility set below. Only the domain and user are
        // restored, never the password.
        domainInput.setText(AppPreferences.getLastDomain());
        userIdInput.setText(AppPreferences.getLastUsername());
        autoLoginSwitch.setChecked(AppPreferences.isLastAutoLogin());

        // digitalAuth
        boolean digitalAuth = SessionManager.getInstance(getActivity()).isFingerprintEnabled();
        fingerprintLayout.setVisibility(digitalAuth ? View.VISIBLE : View.GONE);
        autoLoginLayout.setVisibility(digitalAuth ? View.GONE : View.VISIBLE);
        this.domainText = AppPreferences.getLastDomain();
        this.userIdText = AppPreferences.getLastUsername();
        // end digitalAuth
    }

    public interface LoginFragmentDelegate {
        void onLoginRequested(String domain, String userId, String password, boolean autologin);

        void onFingerprintRequested();

    }

    // digitalAuth
    private static class CredentialCheckRunnable implements Runnable {

        /**
         * A weak reference lets a discarded fragment be collected while this runnable waits in the
         * handler queue; run then does nothing.
         */
        private WeakReference<LoginFragment> fragmentRef;

        public CredentialCheckRunnable(LoginFragment loginFragment) {
            fragmentRef = new WeakReference<>(loginFragment);
        }

        @Override
        public void run() {
            LoginFragment fragment = fragmentRef.get();
            if (fragment != null) {
                // Asks the session manager whether a fingerprint is registered for the current
                // domain and user, then shows exactly one of the two rows.
                boolean hasFingerprint = SessionManager.getInstance(fragment.getActivity()).hasFingerprintFor(fragment.domainText, fragment.userIdText);
                fragment.fingerprintLayout.setVisibility(hasFingerprint ? View.VISIBLE : View.GONE);
                fragment.autoLoginLayout.setVisibility(hasFingerprint ? View.GONE : View.VISIBLE);
            }
        }
    }
    // end digitalAuth
}
