/*
 * Holds the state and layout logic shared by banner sources. initialize stores the delegate,
 * configuration, app info, blocking view, container and eCPM provider, and subclasses implement
 * loading, showing and hiding on top of them. adAdViewToLayout places an ad view in the container
 * at the top or bottom edge, with an optional input-blocking view beneath it, converting dp sizes
 * to pixels on the UI thread. logAnalytics turns ad events into analytics events tagged with the
 * source name, and createAdsProvider builds a provider by class name through reflection.
 * initialize must run before the layout and logging code, which read the stored fields.
 */
package com.privotec.publishingsdk.banners;

import android.app.Activity;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.services.AdsProviders;
import com.privotec.publishingsdk.services.EcpmProvider;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AdsService {

    /**
     * TAG is also the source name: getName returns it, and analytics events use it as their value.
     */
    protected String TAG;
    protected String mAdkey;
    public abstract void reloadConfiguration();
    public abstract boolean loadAd();
    public abstract boolean show();
    public abstract void hide();
    public abstract void requestNewAd();

    protected BannersInternalDelegate mDelegate;
    protected BannersConfiguration mConfig;
    protected PublishingSDKAppInfo mAppInfo;
    protected BlockingView mBlockingView;
    protected ViewGroup mAdContainerLayout;
    protected boolean mShown; // true while the ad view is shown
    /**
     * Set by subclasses when an ad has loaded, and reported by isReady.
     */
    protected boolean mAdReady;
    /**
     * The network that served the current ad. logAnalytics falls back to the lowercased TAG while
     * it is null.
     */
    protected String mAdNetwork;

    /**
     * Created on first use and reused for every later attachment of the blocking view.
     */
    private ViewGroup.MarginLayoutParams mBlockingViewParams;
    private EcpmProvider mEcpmProvider;
    /**
     * Shared with the owner by reference, and subclasses read element 0 before requesting.
     */
    protected boolean[] mConnectivity;

    /**
     * Copied from the activity's resources on the first layout, then reused for every later
     * conversion.
     */
    private DisplayMetrics mDisplayMetrics;

    public void initialize(BannersInternalDelegate delegate, BannersConfiguration config, PublishingSDKAppInfo appInfo, BlockingView blockingView, ViewGroup adContainerLayout, EcpmProvider ecpmProvider ) {
        mShown = false;
        mDelegate = delegate;
        mConfig = config;
        mAppInfo = appInfo;
        mBlockingView = blockingView;
        mAdContainerLayout = adContainerLayout;
        // Clearing the cached metrics makes the next layout read them from the activity again.
        mDisplayMetrics = null;
        mEcpmProvider = ecpmProvider;
    }

    public BlockingView getBlockingView() {
        return mBlockingView;
    }

    protected void initBannerAds() {
    }


    public boolean isReady() {
        return mAdReady;
    }

    public String getName() {
        return TAG;
    }

    public void logAnalytics(String event, boolean triggerHouseAdShown) {
        // House ad sources are never logged, and neither is a call with a null event or name.
        if (event != null && TAG != null && !(this instanceof HouseAdsService)) {
            try {
                // An impression is logged only when the caller sets triggerHouseAdShown; without
                // it the call does nothing.
                if (event.equals("Ad Impression") && !triggerHouseAdShown) {
                    // one AD impression per provider allowed
                } else {
                    // simple event
                    JSONObject params = new JSONObject(); // content of event
                    // The event name is the key and the source name the value, for example Ad
                    // Click mapped to the TAG value.
                    params.put(event, TAG);

                    if (ServiceManager.instance().getAnalytics() != null) {
                        // Only impressions carry the adProvider parameter.
                        if (event.equals("Ad Impression")) { // additional param
                            String prov = (mAdNetwork != null) ? mAdNetwork : TAG.toLowerCase();
                            params.put("adProvider", prov);
                        }
                        ServiceManager.instance().getAnalytics().logEvent(2L, "TT Mediation Banner Ads", params, false, true );
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // An impression with triggerHouseAdShown also sends a second, fixed-form adShow event
            // with one banner shown and the current eCPM.
            if (event.equals("Ad Impression") && triggerHouseAdShown) { // special for complexEvent

                String adProviderVersion = "NA";
                String adType = "BANNERS";
                String adStatus = "SHOWN";
                int rvShown = 0;
                int interShown = 0;
                int bannerShown = 1;
                String location = "NA";

                try {
                    JSONObject data = new JSONObject();
                    data.put("platform", "ANDROID");
                    String prov = (mAdNetwork != null) ? mAdNetwork : TAG.toLowerCase();
                    data.put("adProvider", prov);
                    data.put("adProviderVersion", adProviderVersion);
                    data.put("adType", adType);
                    data.put("adStatus", adStatus);
                    data.put("rvShown", rvShown);
                    data.put("interShown", interShown);
                    data.put("bannerShown", bannerShown);
                    data.put("location", location);
                    data.put("ecpm", mEcpmProvider.getEcpm());

                    if (ServiceManager.instance().getAnalytics() != null) {
                        ServiceManager.instance().getAnalytics().logEvent(4L, "adShow", data, false, true );
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "failed to create complexEvent to log rewarded video onShow. exception -" + e.toString());
                }
            }
        }
    }


    protected boolean adAdViewToLayout( final View adView, final int adViewWidth, final int adViewHeight ) {
        boolean bRet = false;
        // Layout changes go through the UI thread, and when already on it the real result is
        // returned.
        if(Looper.getMainLooper().getThread() == Thread.currentThread()) { // make sure adAdViewToLayout is done only on UI thread
            bRet = adAdViewToLayoutOnUiThread(adView, adViewWidth, adViewHeight);
        } else {
            mAppInfo.getActivity().runOnUiThread(new Runnable() { public void run() {
                adAdViewToLayoutOnUiThread(adView, adViewWidth, adViewHeight);
                } });
            // Off the UI thread the work is only posted, so true here does not mean the view was
            // attached.
            bRet = true;
        }
        return bRet;
    }

    // must only be called in UI thread
    protected boolean adAdViewToLayoutOnUiThread(View adView, int adViewWidth, int adViewHeight) {

        boolean bRet = false ;


        try {
            if (mDisplayMetrics == null) { // initialized only once
                // converting dp to px.
                mDisplayMetrics = new DisplayMetrics();
                mDisplayMetrics.setTo(mAppInfo.getActivity().getResources().getDisplayMetrics());
            }
            // Converts dp to pixels: a 320x50 dp banner at density 2.0 becomes 640x100 px, and the
            // cast drops any fraction.
            int adViewHeightInPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, adViewHeight, mDisplayMetrics);
            int adViewWidthInPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, adViewWidth, mDisplayMetrics);

            ViewGroup.MarginLayoutParams adViewLayoutParam = null;

            // With no container the method returns false, as it does after an exception.
            if (mAdContainerLayout == null) {
                return bRet;
            }

            // In a RelativeLayout the view is pinned to the top or bottom of the parent according
            // to showAdsAtTop, and centered horizontally.
            if (mAdContainerLayout instanceof RelativeLayout) {
                RelativeLayout.LayoutParams adViewRelativeLayoutParam = new RelativeLayout.LayoutParams(adViewWidthInPixels, adViewHeightInPixels);
                adViewLayoutParam = adViewRelativeLayoutParam;
                if (mConfig.getBool("showAdsAtTop", false)) {
                    adViewRelativeLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                } else {
                    adViewRelativeLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                }
                adViewRelativeLayoutParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
            }
            if (mAdContainerLayout instanceof FrameLayout) {
                FrameLayout.LayoutParams adViewFrameLayoutParam = new FrameLayout.LayoutParams(adViewWidthInPixels, adViewHeightInPixels);
                adViewLayoutParam = adViewFrameLayoutParam;
                if (mConfig.getBool("showAdsAtTop",false)) {
                    adViewFrameLayoutParam.gravity = Gravity.TOP;
                } else {
                    adViewFrameLayoutParam.gravity = Gravity.BOTTOM;
                }
                // The vertical part of CENTER is already covered by TOP or BOTTOM, so the result
                // keeps the chosen edge and centers horizontally.
                adViewFrameLayoutParam.gravity |= Gravity.CENTER;
            }

            // Other container types get full width and wrapped height with no placement rule, and
            // the dp size is not used.
            if (adViewLayoutParam == null) {
                adViewLayoutParam = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            // the blocking view blocks input to the app behind the ad
            if (mBlockingView.showBlockingAdsView()) {
                if (mBlockingViewParams == null) {
                    mBlockingViewParams = mBlockingView.getLayoutParams(mAppInfo.getActivity(), true); // reuse the same params instance
                }

                // The blocking view is added first, when it has no parent, so the ad view added
                // after it is drawn on top.
                if (mBlockingView.getParent() == null) {
                    mAdContainerLayout.addView(mBlockingView, mBlockingViewParams);
                }
            }

            // A view that already has a parent is left in place, since adding it again would
            // throw.
            if (adView.getParent() == null) {
                mAdContainerLayout.addView(adView, adViewLayoutParam);

                if (!Utils.isKindle()) {
                    adView.setAlpha(0.99f);
                }
            }

            bRet = true;
        } catch (Exception ex) {
            Log.e(TAG, "adAdViewToLayoutOnUiThread exception " + ex.getMessage());
        }

        return bRet;
    }



    /**
     * Loads the class by name and calls its (Activity, String, String) constructor with the
     * activity, key and orientation. A missing class or any lookup, access or construction failure
     * is logged and gives null.
     */
    protected AdsProviders createAdsProvider(String strAdProviderClassName, Activity activity, String adKey, String orientation) {
        Class<?> adsProviderClass = null;
        try {
            adsProviderClass = Class.forName(strAdProviderClassName);
        } catch (ClassNotFoundException e) {
            // The log prefix is a method name taken from the current stack trace.
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage());
            return null;
        }
        Constructor<?> loadedConstructor = null;
        try {
            loadedConstructor = adsProviderClass.getDeclaredConstructor(Activity.class, String.class, String.class);
            // setAccessible lets a non-public constructor be used.
            loadedConstructor.setAccessible(true);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
            return null;
        } catch (SecurityException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
            return null;
        }
        AdsProviders newAdsProvider = null;
        try {
            // The cast expects the class to implement AdsProviders; a ClassCastException is not
            // among the exceptions caught here.
            newAdsProvider = (AdsProviders) loadedConstructor.newInstance(activity, adKey, orientation);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
            return null;
        } catch (InvocationTargetException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
            return null;
        } catch (InstantiationException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            return null;
        } catch (IllegalAccessException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            return null;
        }

        return newAdsProvider;
    }
}
