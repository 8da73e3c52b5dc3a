/*
 * Stores the consent mode as its enum name in LocalStorage and reads it back through
 * ConsentType.fromString. manageConsent reads the required form type, records NE when no form is
 * needed, and only then hands the type to the startup delegate. setConsent stores a mode and
 * drains the listener list, so each listener registered before that call is notified once and
 * dropped. showPrivacySettings adds a full-screen WebView on the UI thread, and the back key
 * removes it again. mPrivacyWebView is the state shared between those threads.
 */
package com.privotec.publishingsdk.services;

import android.app.Activity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.privotec.publishingsdk.core.StartupDelegate;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.LocalStorage;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * Keeps the player's consent mode across launches. The "consent" section of the start settings
 * says which form the game must show ("formType"), the privacy page ("privacyUrl") and the
 * consent version ("version").
 */
public class ConsentManager {
    private static final String TAG = ConsentManager.class.getSimpleName();
    /**
     * Single storage key for the mode; every read and write of the mode goes through it.
     */
    private static final String CONSENT_MODE_KEY = "PSDKConsentMode";

    public interface ConsentListener {
        void onReceivedValidConsentStatus();
    }

    private final Activity mActivity;
    private final StartupDelegate mStartupDelegate;
    private final ConfigurationFetcherHelper mConfig;
    private final LocalStorage mLocalStorage;
    /**
     * Copy-on-write, so setConsent can remove listeners while it iterates over a snapshot; a
     * listener added during that loop waits for the next setConsent.
     */
    private final List<ConsentListener> mListeners = new CopyOnWriteArrayList<>();
    /**
     * Written on the UI thread and read from any thread, hence volatile; non-null exactly while
     * the page is attached.
     */
    private volatile WebView mPrivacyWebView;

    public ConsentManager(JSONObject settings, Activity activity, StartupDelegate startupDelegate) {
        mActivity = activity;
        mStartupDelegate = startupDelegate;
        // Every later getString on mConfig reads from the "consent" section of the start settings.
        mConfig = new ConfigurationFetcherHelper(settings, "consent");
        mLocalStorage = new LocalStorage(activity);
    }

    /**
     * The recorded mode, or NPA while none is recorded.
     */
    public ConsentType getConsentMode() {
        // An unknown stored name makes fromString answer null, just as a missing one does.
        ConsentType mode = ConsentType.fromString(mLocalStorage.getString(CONSENT_MODE_KEY));
        return mode == null ? ConsentType.NPA : mode;
    }

    public boolean hasConsent() {
        // The NPA fallback of getConsentMode does not count: only a stored, known name makes this
        // true.
        return ConsentType.fromString(mLocalStorage.getString(CONSENT_MODE_KEY)) != null;
    }

    /**
     * Tells the game which consent form it must show, and records NE where the settings ask for
     * no consent.
     */
    public void manageConsent() {
        // Unlike fromString, valueOf is case-sensitive and throws IllegalArgumentException on an
        // unknown name, e.g. "consent" throws while "CONSENT" gives CONSENT.
        ConsentFormType formType = ConsentFormType.valueOf(mConfig.getString("formType", ConsentFormType.NONE.name()));
        if (formType == ConsentFormType.NONE) {
            // NE is stored, and waiting listeners are notified, before the delegate hears the form
            // type, so hasConsent is already true when onRemoteConsentModeReady runs.
            setConsent(ConsentType.NE);
        }
        mStartupDelegate.onRemoteConsentModeReady(formType);
    }

    public void addListener(ConsentListener listener) {
        mListeners.add(listener);
    }

    /**
     * Records the mode and tells each waiting listener once.
     */
    public void setConsent(ConsentType consentType) {
        // An unknown mode stores nothing and leaves every listener waiting.
        if (consentType == null) {
            Log.e(TAG, "setConsent: unknown consent type");
            return;
        }
        mLocalStorage.setString(CONSENT_MODE_KEY, consentType.name());
        // Each listener is removed before it is called, so a listener that registers again from
        // its callback is not notified twice by this loop.
        for (ConsentListener listener : mListeners) {
            mListeners.remove(listener);
            listener.onReceivedValidConsentStatus();
        }
    }

    public void forgetUser() {
        mLocalStorage.setString(CONSENT_MODE_KEY, null);
    }

    /**
     * Shows the privacy page over the game until the player goes back.
     */
    public void showPrivacySettings() {
        final String privacyUrl = mConfig.getString("privacyUrl");
        // Without a privacy URL, or with the page already open, the call does nothing.
        if (privacyUrl == null || mPrivacyWebView != null) {
            return;
        }
        // Views may only be built and attached on the UI thread.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final WebView webView = new WebView(mActivity);
                webView.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View view, int keyCode, KeyEvent event) {
                        // Only the release of the back key closes the page; returning false lets
                        // the WebView handle every other key.
                        if (keyCode != KeyEvent.KEYCODE_BACK || event.getAction() != KeyEvent.ACTION_UP) {
                            return false;
                        }
                        ((ViewGroup) webView.getParent()).removeView(webView);
                        // Clearing the field lets showPrivacySettings open the page again later.
                        mPrivacyWebView = null;
                        return true;
                    }
                });
                webView.loadUrl(privacyUrl);
                mActivity.addContentView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                // Focus is needed so that the WebView's key listener receives the back key.
                webView.requestFocus();
                mPrivacyWebView = webView;
            }
        });
    }

    public String getConsentVersion() {
        // The version comes straight from the settings; no default is given here.
        return mConfig.getString("version");
    }

    public boolean isPrivacyWebViewDisplayed() {
        return mPrivacyWebView != null;
    }
}
