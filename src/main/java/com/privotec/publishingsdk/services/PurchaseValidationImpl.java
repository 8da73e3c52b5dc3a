/*
 * Checks an in-app purchase token against a remote validation service and reports the outcome to a
 * delegate and to analytics. Settings come from the "purchaseValidation" configuration section;
 * they are read in the constructor and again on each configuration fetch through the registered
 * delegate callback. validateReceiptAndReport answers at once when the service is inactive, the
 * store is not "google", or the product id or token is missing. Otherwise it wraps the token in a
 * receipt-shaped JSON string, Base64-encodes it and posts it from a new thread, checking a nonce
 * echo before trusting the verdict. Early answers reach the delegate on the calling thread,
 * network answers on the worker thread.
 */
package com.privotec.publishingsdk.services;

import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import com.privotec.publishingsdk.core.AnalyticsExt;
import com.privotec.publishingsdk.core.HttpConnector;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseValidationImpl implements ConfigurationFetcherDelegate, PurchaseValidation {

    public static final String TAG = PurchaseValidationImpl.class.getSimpleName();

    /**
     * Keys inside the "purchaseValidation" section; the timeout is in seconds and is turned into
     * milliseconds when posting.
     */
    public static final String PSDK_PURCHASE_VALIDATION_SERVER_TIMEOUT_INTEVAL = "timeoutInterval";
    public static final String PSDK_RESPONSE_IN_CASE_SERVICE_NOT_ACTIVE = "responseInCaseServiceNotActive";
    public static final String PSDK_RESPONSE_IN_CASE_SERVER_FAILURE = "responseInCaseServerFailure";
    public static final String PSDK_PURCHASE_VALIDATION_ACTIVE = "active";
    public static final String PSDK_PURCHASE_VALIDATION_ACCOUNT = "account";

    private final PublishingSDKAppInfo mAppInfo;
    private final String mStore;
    private final ConfigurationFetcherHelper mConfigurationFetcher;

    private enum ValidationStatus {
        RECEIPT_VALID,
        RECEIPT_INVALID,
        RECEIPT_UNKNOWN
    }

    /**
     * Defaults set by configure: 30 seconds, answer true when inactive, active true, and answer
     * false on server failure.
     */
    private float mTimeoutInterval;
    private boolean mResponseInCaseServiceNotActive;
    private boolean mActive;
    private boolean mResponseInCaseServerFailure;
    private String mAccount;

    public PurchaseValidationImpl(final PublishingSDKAppInfo appInfo, final String store, final Map<String, Object> cfgJson) {
        mAppInfo = appInfo;
        mStore = store;

        // Scoped to the "purchaseValidation" section of cfgJson. configure runs before
        // registration, so every field is set before any fetch callback can arrive.
        mConfigurationFetcher = new ConfigurationFetcherHelper(cfgJson, "purchaseValidation");

        configure();

        ServiceManager.instance().getConfigurationFetcher().addConfigurationFetcherDelegate(this);
    }

    private void configure() {
        // All five settings are written under the instance lock, so two overlapping configure
        // calls cannot interleave their writes.
        synchronized (this) {
            mResponseInCaseServerFailure = mConfigurationFetcher.getBool(PSDK_RESPONSE_IN_CASE_SERVER_FAILURE, false);
            mActive = mConfigurationFetcher.getBool(PSDK_PURCHASE_VALIDATION_ACTIVE, true);
            mTimeoutInterval = mConfigurationFetcher.getFloat(PSDK_PURCHASE_VALIDATION_SERVER_TIMEOUT_INTEVAL, 30.0f);
            mResponseInCaseServiceNotActive = mConfigurationFetcher.getBool(PSDK_RESPONSE_IN_CASE_SERVICE_NOT_ACTIVE, true);
            mAccount = mConfigurationFetcher.getString(PSDK_PURCHASE_VALIDATION_ACCOUNT);
        }
    }

    @Override
    public void onConfigurationFetched(final boolean cached) {
        configure();
    }

    @Override
    public void onConnectivityChanged() {

    }

    /**
     * Each path shown ends in a single delegate call, either here on the caller's thread or later
     * from the worker thread.
     */
    @Override
    public void validateReceiptAndReport(final PurchaseValidationDelegate delegate, final String purchaseToken, final String price, final String currency, final String productId) {

        // When inactive, the answer is mResponseInCaseServiceNotActive (default true) and no
        // network is used. A null price, currency or product id is reported as "NA", as in the
        // checks below.
        if (!mActive) {//if active = false response with the value in mResponseInCaseServiceNotActive
            Log.e(TAG, "validateReceiptAndReport active = false. will not validate.");
            delegate.validationResponse(price == null ? "NA" : price, currency == null ? "NA" : currency, productId == null ? "NA" : productId, mResponseInCaseServiceNotActive);
            return;
        }

        // Exact, case-sensitive comparison; any other store string answers false.
        if (!mStore.equals("google")) {//Not android- response with false
            Log.e(TAG, "validateReceiptAndReport store = " + mStore + ",will not validate.");
            delegate.validationResponse(price == null ? "NA" : price, currency == null ? "NA" : currency, productId == null ? "NA" : productId, false);
            return;
        }

        // An empty id is treated like null, and "NA" is reported in its place.
        if ((productId == null) || (productId.isEmpty())) {
            Log.e(TAG, "validateReceiptAndReport missing in productId - will not validate.");
            delegate.validationResponse(price == null ? "NA" : price, currency == null ? "NA" : currency, "NA", false);
            return;
        }

        if ((purchaseToken == null) || purchaseToken.isEmpty()) {
            Log.e(TAG, "validateReceiptAndReport missing in purchaseToken - will not validate.");
            delegate.validationResponse(price == null ? "NA" : price, currency == null ? "NA" : currency, productId, false);
            return;
        }

        String receipt = null;
        try {
            // Example: app id "a.b", product "p" and token "t" give {"json":"{\"orderId\":
            // \"\",\"packageName\":\"a.b\",\"productId\":\"p\",\"purchaseTime\":0,\"purchaseState\":0,\"purchaseToken\":\"t\"}","signature":"","developerPayload":""}.
            // The inner receipt is a JSON string nested in the "json" field, hence the doubled
            // escapes.
            String googleReceiptFormat = "{" +
                    "\"json\":" +
                    "\"{\\\"orderId\\\": \\\"\\\"," +
                    "\\\"packageName\\\":\\\"%s\\\"," +            //packageName,
                    "\\\"productId\\\":\\\"%s\\\"," +              //productId,
                    "\\\"purchaseTime\\\":%d," +                   //purchaseTime (zero timestamp)
                    "\\\"purchaseState\\\":%d," +                  //purchaseState (zero)
                    "\\\"purchaseToken\\\":\\\"%s\\\"}\"," +       //purchaseToken
                    "\"signature\":\"\"," +                       //signature (empty)
                    "\"developerPayload\":\"\"" +                 //developerPayload (empty)
                    "}";

            // Locale.US keeps the two %d zeros as ASCII digits whatever the device locale.
            String jsonString = String.format(Locale.US, googleReceiptFormat,
                    mAppInfo.getAppId(),
                    productId,
                    0,
                    0,
                    purchaseToken);

            // Base64.DEFAULT is 0, so the flags amount to NO_WRAP: one line with no trailing
            // newline. UTF-8 is a charset every Java platform must support, so receipt stays null
            // only if this conversion throws.
            receipt = new String(Base64.encode(jsonString.getBytes(), 0, jsonString.length(), Base64.DEFAULT | Base64.NO_WRAP), "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            Log.e(TAG, "validateReceiptAndReport failed to encode purchaseToken - err: " + e.getLocalizedMessage());
        }

        if (receipt == null) {
            Log.e(TAG, "validateReceiptAndReport failed to encode purchaseToken - will not validate.");
            delegate.validationResponse(price == null ? "NA" : price, currency == null ? "NA" : currency, productId, false);
            return;
        }

        // Final copies let the anonymous Runnable capture these values.
        final String encodedReceipt = receipt;
        final String iapProductId = productId;
        final String iapPrice = price;
        final String iapCurrency = currency;

        //receipt: <base64 encoded json with purchaseToken>
        //platform: Android
        //iapBundleId: <product id>
        Thread postReceiptThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpConnector connector = new HttpConnector();

                    JSONObject dataJson = new JSONObject();
                    dataJson.put("receipt", encodedReceipt);
                    dataJson.put("platform", "Android");
                    dataJson.put("iapBundleId", iapProductId);
                    //additional fields for receipt validation
                    dataJson.put("appBundleId", mAppInfo.getAppId());
                    dataJson.put("dontSendSubscriptionStart", true);
                    // Each request gets a fresh random nonce. The reply is accepted only if its
                    // nonce_alt equals Utils.SHA256 of "tt-" plus this nonce.
                    String uuid = UUID.randomUUID().toString();
                    dataJson.put("nonce", uuid); //unique id (to avoid spoofes response replaply)

                    //additional id to identify the user
                    String ttID = ServiceManager.instance().getUserData().getUserId();
                    if(ttID == null) {
                        ttID = "NA";
                    }
                    dataJson.put("ttID", ttID);

                    // Timeout in milliseconds: 30.0 seconds becomes 30000 and 2.5 becomes 2500;
                    // the int cast drops any fraction of a millisecond.
                    Pair<Integer, String> respnse = connector.postData(getServerUrl(), dataJson.toString(), (int)(mTimeoutInterval * 1000), false);
                    // Only HTTP 200 is parsed. A null result or any other code is reported as
                    // RECEIPT_UNKNOWN with the configured failure answer (default false), and
                    // never as a valid purchase.
                    if ((respnse != null) && (respnse.first == 200)) {
                        JSONObject responseJson = new JSONObject(respnse.second);

                        Log.v(TAG, "validateReceiptAndReport Recevied receponse form validation service: " + responseJson.toString());
                        //As we send in the request a nonce that is unique per-request, we compare the expected nonce (which is
                        //equal to the nonce we sent, but modified a little bit) to that nonce which we receive in the response back
                        //from the server side of receipt validation.
                        //In the event that these nonce do not match, it could signify that the source of this response was
                        //not from our own backend server, but instead from the hacker (or from other backend server) that took
                        //our request and replayed it with our own simulated response.
                        String nonceFromServer = responseJson.getString("nonce_alt");
                        String expectedNonceAlt = Utils.SHA256("tt-"+uuid);

                        //make sure not to skip receipt validation
                        if ((nonceFromServer == null) || (expectedNonceAlt == null) || !nonceFromServer.equals(expectedNonceAlt)) {
                            Log.e(TAG, "validateReceiptAndReport response did not come from authenticate server");
                        }
                        else {
                            // getBoolean throws when "verified" is missing, which again ends in
                            // the invalid report. Only a true value reports RECEIPT_VALID with
                            // validPurchase set.
                            if (responseJson.getBoolean("verified")) {
                                Log.v(TAG, "validateReceiptAndReport: verified");
                                sendAnalyticsAndNotify(ValidationStatus.RECEIPT_VALID, true, iapPrice, iapCurrency, iapProductId, delegate, true);
                                return;
                            }
                            else {
                                // getString throws when "error" is absent; either way control
                                // reaches the invalid report below.
                                String err =  responseJson.getString("error");
                                if (err != null) {
                                    Log.e(TAG, "validateReceiptAndReport verification failed err: " + err);
                                }
                            }
                        }
                    }
                    else {
                        Log.e(TAG, "validateReceiptAndReport Error from validation service code: " + (respnse != null ? respnse.first : "none"));
                        sendAnalyticsAndNotify(ValidationStatus.RECEIPT_UNKNOWN, mResponseInCaseServerFailure, iapPrice, iapCurrency, iapProductId, delegate, false);
                        return;
                    }

                } catch (JSONException e) {
                    Log.e(TAG, "failed to validate purchase due to internal error");
                    e.printStackTrace();
                }
                // Reached after a nonce mismatch, a false "verified", or any JSONException,
                // including a status-200 body that is not JSON.
                Log.e(TAG, "validateReceiptAndReport reciept invalid, validation failed");
                sendAnalyticsAndNotify(ValidationStatus.RECEIPT_INVALID, false, iapPrice, iapCurrency, iapProductId, delegate, false);
            }
        });
        postReceiptThread.start();
    }

    /**
     * Picks the endpoint from mAccount by case-insensitive match against three account names, and
     * falls back to the first URL for null or any other value. It runs on the worker thread, so it
     * uses whatever account the latest configure set.
     */
    private String getServerUrl() {
        String url = "https://rvs.example/check";
        if (mAccount != null) {
            if (mAccount.equalsIgnoreCase("PrivoTec")) {
                url = "https://rvs-a.example/check";
            }
            else if (mAccount.equalsIgnoreCase("Coco Play")) {
                url = "https://rvs-b.example/check";
            }
            else if (mAccount.equalsIgnoreCase("Sunstorm")) {
                url = "https://rvs-c.example/check";
            }
        }
        Log.d(TAG, "getServerUrl return " + url);
        return url;
    }

    /**
     * Maps the status to "yes", "no" or "no response" for reportPurchaseStatus, and calls
     * reportValidPurchase only when validPurchase is set. userResponse is separate, so a server
     * failure can answer true to the delegate without counting as a valid purchase. Analytics is
     * cast to AnalyticsExt before use.
     */
    private void sendAnalyticsAndNotify(final ValidationStatus validationStatus, boolean userResponse, final String price, final String currency, final String productId, final PurchaseValidationDelegate delegate, boolean validPurchase)
    {
        String validationStatusStr ="unknown";
        AnalyticsExt analytics = (AnalyticsExt) ServiceManager.instance().getAnalytics();
        if (analytics != null)
        {
            switch(validationStatus) {
                case RECEIPT_VALID:
                    validationStatusStr = "yes";
                    break;

                case RECEIPT_INVALID:
                    validationStatusStr = "no";
                    break;

                case RECEIPT_UNKNOWN:
                    validationStatusStr = "no response";
                    break;
            }
            analytics.reportPurchaseStatus(price, currency, productId, validationStatusStr);
            if (validPurchase) {
                analytics.reportValidPurchase(price, currency, productId);
            }
        }

        // The delegate is notified even when analytics is null.
        delegate.validationResponse(price, currency, productId, userResponse);
    }

}
