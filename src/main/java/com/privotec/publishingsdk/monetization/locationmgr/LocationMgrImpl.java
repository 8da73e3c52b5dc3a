/*
 * Decides whether a named placement (a "location") may show a popup, and from which registered ad
 * Source, by consulting a downloaded JavaScript rules script. Configuration builds one
 * LocationData per location and hands each Source the sets of locations it serves;
 * initConfiguration runs in the constructor and again on every onConfigurationFetched.
 * isLocationReadyJS applies local gates, then serializes config plus game state to JSON for the
 * script's isLocationReady and getNextSource functions. Source callbacks (loaded, shown, closed,
 * failed) return here and are forwarded to the DelegateSyncMgr with display attributes. The script
 * is cached under the app cache directory, with its URL in LocalStorage, and is downloaded on a
 * single-thread executor; reads and writes of mJSCode synchronize on this instance.
 */
package com.privotec.publishingsdk.monetization.locationmgr;

import android.text.TextUtils;
import android.util.Log;

import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.DelegateSyncMgr;
import com.privotec.publishingsdk.core.HttpConnector;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.LocalStorage;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;
import com.privotec.publishingsdk.core.utils.PublishingSDKFileUtils;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.core.utils.ZipDecompress;
import com.privotec.publishingsdk.monetization.None;
import com.privotec.publishingsdk.monetization.Source;
import com.privotec.publishingsdk.monetization.promotionpage.PromotionPageImpl;
import com.privotec.publishingsdk.services.Banners;
import com.privotec.publishingsdk.services.ConfigurationFetcherDelegate;
import com.privotec.publishingsdk.services.InternalDisableable;
import com.privotec.publishingsdk.services.LocationMgrInternal;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The constructor registers the instance with the app lifecycle manager and the global
 * configuration fetcher, so onResume and onConfigurationFetched are delivered from those objects.
 */
public class LocationMgrImpl extends AppLifeCycleDelegate implements LocationMgrInternal, LocationInternalDelegate, ConfigurationFetcherDelegate, InternalDisableable{
	public static final String TAG = LocationMgrImpl.class.getSimpleName();
	/**
	 * Special location: its first successful load is reported only once and wakes threads waiting
	 * on this instance's monitor, and showing it records the current session number for the
	 * script.
	 */
	public static final String LOCATION_SESSION_START = "sessionStart";
    protected static final String JS_FILE_NAME="location_rules.js";
    /**
     * Appended to mAppInfo.getCacheDir(); the directory is emptied before every download, so it
     * only ever holds the latest archive and its unpacked files.
     */
    protected static final String JS_CACHE_PATH="/ttpsdk/locMgr";
    /**
     * Used both as the configuration key for the script URL and as the LocalStorage key for the
     * last URL whose archive was fully downloaded and unpacked.
     */
    protected static final String JS_CONFIG_KEY="javascriptUrl";
    /**
     * Keys of the "rewardedVideos" sub-configuration; the two flags read from it drive
     * rewardedAdWasShown.
     */
    protected static final String RV_CONFIG_KEY="rewardedVideos";
    protected static final String RV_RESET_TIME_KEY="resetTimeBetweenPopups";
    protected static final String RV_RESET_COUNTER_KEY="resetPopupDisplayCounter";

    /**
     * Per-location state: the ordered candidate source names from the config "source" array, the
     * forceShow flag and the counters that serialize passes to the script.
     */
    private class LocationData {
        public LocationData(JSONArray source, boolean force) {

            this.force = force;
            this.source = new ArrayList<String>();

            // Entries that cannot be read as strings are logged and skipped, so the list can be
            // shorter than the JSON array.
            for (int i=0; i<source.length(); i++) {
                try {
                    this.source.add(source.getString(i));
                } catch (JSONException e) {
                    Log.e(TAG, "failed to parse source name for location, exception: " + e.getMessage());
                }
            }

            this.reports = 0;
            this.shows = 0;
        }

        /**
         * The front entry is the current candidate; null when no name could be parsed.
         */
        public String getSource(){
            if(source.isEmpty()) {
                return null;
            } else {
                return source.get(0);
            }
        }

        /**
         * Drops the front entry only while at least two remain, so the last candidate is never
         * removed; e.g. ["promotionPage","interstitial"] becomes ["interstitial"] after one call
         * and stays that way on later calls.
         */
        public void removeSource(){
            if (source.size() > 1){
                source.remove(0);
            }
        }

        /**
         * reports grows through reportLocation for non-forced locations and is zeroed on each
         * successful show; shows grows on every successful show, forced or not.
         */
        public int reports;
        public int shows;
        /**
         * Forced locations skip the disable and PSDK-readiness gates, do not rotate sources, and
         * do not update the last display time or session appearance counts.
         */
        public final boolean force;
        public final List<String> source;
    }




    /**
     * Once disable() sets mPurchaseAd, enable() stops changing this flag until reset() clears it.
     */
    protected boolean mEnable;
	protected boolean mPurchaseAd;
	protected Banners mBanners;
	protected DelegateSyncMgr mDelegate;
	protected PublishingSDKAppInfo mAppInfo;
	/**
	 * Whether a banner was visible when the popup was shown, so onClosed and onShowFailed know to
	 * show it again.
	 */
	protected boolean mBannerIsShown;
	/**
	 * While true, show refuses any location; cleared by onClosed and onShowFailed.
	 */
	protected boolean mIsLocationVisible;
	protected Map<String, Source> mSources;
    protected Map<String, LocationData> mLocations;
	/**
	 * Attributes of the popup currently on screen; passed to the delegate in onShown, onClosed and
	 * onShowFailed and zeroed after closing or failing.
	 */
	protected long mAttributes;
	protected ConfigurationFetcherHelper mConfigurationFetcher;
	/**
	 * Stays true until the sessionStart location has been reported as loaded once;
	 * onConfigurationFetched sets it back to true when no source is ready for sessionStart.
	 */
	protected boolean mNotifyWhenSessionStartIsReady;
	/**
	 * Construction time, consumed once by logSessionStartCacheTime and then set to -1.
	 */
	protected long mStartTime;
	protected boolean mCheckLevel;
	/**
	 * -1 means no popup has been closed yet; otherwise the time of the last non-forced close or,
	 * with the reset flag, of the last rewarded ad.
	 */
	protected long mLastDisplayTime;
	protected long mLastSessionStartSeenSessionNumber;
	protected boolean mIsClosedByBackButton;
	protected AppLifeCycleMgr mAppLifeCycleMgr;
    protected boolean mIsPsdkReady;
    /**
     * A single worker thread, so script downloads run one at a time in submission order, off the
     * calling thread.
     */
    protected ExecutorService mExecutionPool;
    /**
     * Script source text; null until loaded from the cache or a finished download, and set back to
     * null while a new download replaces the files.
     */
    protected String mJSCode;
    protected String mJSUrl;
    protected boolean mResetTimeBetweenPopups;
    protected boolean mResetCounterPopups;
    /**
     * Becomes 1 only in rewardedAdWasShown when no non-forced location has been shown; reset to 0
     * on a new session.
     */
    protected int mRewardedVideoShowCount;
    /**
     * Index into the configured time interval sequence, advanced on each non-forced show but never
     * past length - 1; e.g. with length 3 it goes 0, 1, 2 and then stays at 2.
     */
    protected int mTimeIntervalSequenceIndex;
    protected int mTimeIntervalSequenceLength;
    /**
     * Until true, every location reports not ready; cleared again on a new session or app restart.
     */
    protected boolean mIsOnConfigurationFetchedCalled;

    /**
     * Leaves every field at its Java default (null maps and executor, no lifecycle registration),
     * so subclasses using it must set up what they rely on.
     */
    protected LocationMgrImpl () {

    }

    /**
     * Field setup must precede initConfiguration: mSources must already hold the "none" source so
     * it receives location sets, and mLocations must exist before it is cleared and refilled.
     */
    public LocationMgrImpl(PublishingSDKAppInfo appInfo,
    					   Map<String, Object> configuration,
    					   AppLifeCycleMgr appLifeCycleMgr,
    					   DelegateSyncMgr delegate) {

    	mIsClosedByBackButton = false;
        mIsPsdkReady = false;
    	mEnable = true;
    	mPurchaseAd = false;

        mAppInfo = appInfo;
        mDelegate = delegate;
        mBannerIsShown = false;

        this.mSources = new HashMap<String, Source>();
        this.mLocations = new HashMap<String, LocationData>();
        this.mAttributes = 0;
		this.mConfigurationFetcher = new ConfigurationFetcherHelper(configuration, "locationMgr");
		this.mIsLocationVisible = false;
		this.mNotifyWhenSessionStartIsReady = true;
		this.mBanners = ServiceManager.instance().getBanners();
		this.mStartTime = Utils.now();
		this.mLastDisplayTime = -1;
		this.mCheckLevel = false;
		this.mLastSessionStartSeenSessionNumber = -1;
        this.mAppLifeCycleMgr = appLifeCycleMgr;
		// Registering here is what makes onResume reach this instance.
		this.mAppLifeCycleMgr.register(this);
        mExecutionPool = Executors.newSingleThreadExecutor();
        mIsOnConfigurationFetchedCalled=false;
        mRewardedVideoShowCount = 0;
        // Added before initConfiguration so that the "none" source also gets its locations cleared
        // and set.
        this.addSource("none", new None(appInfo));
        // onInit is true so manageJSExtension may fall back to the URL stored in LocalStorage when
        // the configuration has none.
        this.initConfiguration(true);

        Log.d(TAG, "PSDK FULL VERSION 4.20.1.932.1");
		ServiceManager.instance().getConfigurationFetcher().addConfigurationFetcherDelegate(this);
	}

    /**
     * The object is cast to Source, so anything else throws ClassCastException; a later call with
     * the same service name replaces the earlier source.
     */
    public void addSource(String service, Object source){
    	((Source)source).setName(service);
    	this.mSources.put(service, (Source)source);
    }

    @Override
    public void disable() {
    	// enable(false) must run before mPurchaseAd is set, because enable() is ignored once
    	// mPurchaseAd is true.
    	this.enable(false);
    	this.mPurchaseAd = true;
    	// Each non-forced location is reported as failed with the disabled error; forced locations
    	// are left untouched.
    	for (String key : this.mLocations.keySet()) {
            LocationData locationData = this.mLocations.get(key);
    		if (!locationData.force) {
    			this.onLocationFailed(key, PublishingSDKErrors.PSDK_LOCATIONMGR_SERVICE_IS_DISABLED_ERROR, this);
    		}
    	}
    }

    @Override
    public void reset() {
    	// The purchase flag is cleared first so the following enable() call can take effect;
    	// "enable" defaults to true when absent.
    	this.mPurchaseAd = false;
    	this.enable(mConfigurationFetcher.getBool("enable", true));
    }

    @Override
    public long isLocationReady(String location) {
        return isLocationReadyJS(location, false);
    }

    @Override
    public boolean isViewVisible () {
        return this.mIsLocationVisible;
    }

    @Override
    public boolean isLocationConfigured(String location) {
        boolean result = false;

        if (mEnable) {
            LocationData ld = mLocations.get(location);

            if (ld == null) {
                result = false;
            } else {
                String src = ld.getSource();

                if (src == null || src.compareToIgnoreCase("interstitial") == 0){
                    result = false;
                } else {
                    Source source;
                    if (mJSCode != null){
                        source = getSource(location);
                    } else {
                        source = getLocalSource(location);
                    }

                    if (source == null) {
                        result = false;
                    } else {
                        result = source.isEnabled();
                    }
                }

            }
        }
        return result;
    }

    /**
     * Runs onShowFailed on a new thread, so the failure reaches the delegate asynchronously,
     * typically after show has returned 0; the caller argument is 0L rather than a Source.
     */
    protected void callOnShownFailedInBG(final String location){
        new Thread(new Runnable() {
            @Override
            public void run() {
                onShowFailed(location, 0L);
            }
        }).start();
    }

    @Override
    public long show(String location) {
        long attributes = 0;

        LocationData ld = this.mLocations.get(location);

        if (mIsLocationVisible) {
            Log.d(TAG, "show: location " + location + " cant be shown because one of the location is allready in view");
        } else if (ld == null) {
        		Log.e(TAG, "location - "+location+" was called to show, although it is not exist in the configuration - will not show location.");
        		this.callOnShownFailedInBG(location);
        } else if (ServiceManager.instance().getRewardedAdsService() != null && ServiceManager.instance().getRewardedAdsService().isAdPlaying()) {
            Log.d(TAG, "show: location " + location + " cant be shown because RV is playing");
            this.callOnShownFailedInBG(location);
        } else if (isLocationReady(location) == 0) {
        		this.callOnShownFailedInBG(location);
        } else {
            // The source is asked of the script again, through getNextSource, with the same
            // serialized state.
            Source source = this.getSource(location);

            if (source != null && source.show(location)) {
                ServiceManager.instance().getDelegateSync().removeMethodCall("LocationMgrDelegate", "onClosed", location);

                // Recorded so the script receives it as lastSessionStartSessionNumber.
                if(location != null && location.compareTo(LOCATION_SESSION_START) == 0) {
                    this.mLastSessionStartSeenSessionNumber = ServiceManager.instance().getAppLifeCycleMgr().getSessionNumber();
                }

                // The banner is hidden while the popup covers the screen, and its prior state is
                // remembered for restoring on close or failure.
                if (this.mBanners != null) {
                    this.mBannerIsShown = this.mBanners.isShown();

                    if (this.mBannerIsShown) {
                        this.mBanners.hide();
                    }
                }
                this.mIsLocationVisible = true;

                // Forced shows do not count toward session appearances or advance the interval
                // sequence.
                if (!ld.force) {
                    source.incrementTotalNumOfAppearancesInSession(source.getName());

                    // The index stops at length - 1; e.g. with length 2 and index 1, 2 > 2 is
                    // false, so it stays at 1.
                    if(mTimeIntervalSequenceLength > mTimeIntervalSequenceIndex + 1){
                        mTimeIntervalSequenceIndex++;
                    }
                }

                ld.shows++;
                // The report counter restarts after every show, so the script sees reports made
                // since the last display.
                ld.reports = 0;
                this.mAttributes = this.getAttributes(source, location);

                attributes = this.mAttributes;
                
            } else {
            		this.callOnShownFailedInBG(location);
            }
        }


        
        return attributes;
    }
    
    protected long getAttributes(Source source, String location) {
    	// Returns 3 for "chartboost" and "interstitial", 3 or 1 for "promotionPage" depending on
    	// isVideo, and 0 for any other source name including "none"; a ready "none" source
    	// therefore also reads as not ready in isLocationReadyJS.
    	long attributes = 0;      
        
        if(source == null){
        	attributes = 0;
        }
        else
        {
			if (source.getName().compareTo("chartboost") == 0){
				attributes = 3;
			}
			else if(source.getName().compareTo("interstitial") == 0){
				attributes = 3;
			}
			else if(source.getName().compareTo("promotionPage") == 0){
				if(source.isVideo(location)){
					attributes = 3;
				} else {
					attributes = 1;
				}
			}
        }
        
        return attributes;
    }

    @Override
    public void enable(boolean enabled) {
    	// While mPurchaseAd is true, calls are ignored, so the disabled state from disable()
    	// cannot be undone here.
    	if(!this.mPurchaseAd)
    		mEnable = enabled;
    }

    @Override
    public void onLocationLoaded(String location, Object caller) {
        Log.d(TAG, "onLocationLoaded " + location);
    	
    	LocationData ld = this.mLocations.get(location);

        if (ld != null) {

            Source source = this.getSource(location);
    		
    		//check that the caller is the one who used usually or check with use the source api isLocationReady(location) to make sure that session start will be loaded only once
    		if (source != null && (source == caller || source.isLocationReady(location))) {

                boolean locationIsSessionStart = ((location != null) && location.equals(LOCATION_SESSION_START));

                if (locationIsSessionStart) {
                    // sessionStart is reported only once; later loads return here without any
                    // delegate call.
                    if (!this.mNotifyWhenSessionStartIsReady) {
                        return;
                    } else {
                        logSessionStartCacheTime(getSourceName(caller));
                        this.mNotifyWhenSessionStartIsReady = false;
                        // Wakes a thread that may be waiting on this instance's monitor for
                        // sessionStart.
                        synchronized(this) {
                            this.notify();
                        }

                    }
                }

                // Evaluated as (disabled and not forced) or no script loaded, so with no script
                // even forced locations are reported as failed.
                if (!this.mEnable && !ld.force || mJSCode == null) {
    				this.mDelegate.onLocationFailed(location, PublishingSDKErrors.PSDK_LOCATIONMGR_SERVICE_IS_DISABLED_ERROR);
    			} else {
    				this.mDelegate.onLocationLoaded(location, getAttributes(getSource(location), location));
    			}
    		}
		}

    }

    @Override
    public void onLocationFailed(String location, PublishingSDKErrors error, Object caller) {
        Log.d(TAG, "onLocationFailed " + location);

    	LocationData ld = this.mLocations.get(location);

        if(ld != null) {
            Source source = getSource(location);
            if (source == null) {
                source = getLocalSource(location);
            }

            if(source != null ) {
                if (ld.force) {
                    if(source.isLocationReady(location)){
                        this.mDelegate.onLocationLoaded(location, getAttributes(source, location));
                    }
                }

                if(source == caller || !source.isLocationReady(location)) {
                    boolean locationIsSessionStart = ((location != null) && location.equals(LOCATION_SESSION_START));

                    // Waiting threads are woken for sessionStart on failure too, so they do not
                    // wait for a load that will not be reported.
                    if (locationIsSessionStart) {
                        synchronized (this) {
                            this.notify();
                        }
                    }

                    this.mDelegate.onLocationFailed(location, error);
                }
            }
        }

    }

    @Override
    public void onShown(String location, Object caller) {
    	LocationData ld = this.mLocations.get(location);

        if (ld != null) {
    		if (!ld.force) {
    			ld.removeSource();
    		}

            // getSourceName returns null for an unrecognised caller class, and that null is logged
            // as the source.
            String source = this.getSourceName(caller);

            this.logAnalytics("Location Manager Pop Ups - Impression", "location", location, "source", source);

            try {
                JSONObject addedEvent = new JSONObject();
                addedEvent.put("UIAction", "Location Manager Pop Ups - Impression");
                addedEvent.put("UILocation", location);
                addedEvent.put("UIName", source);
                addedEvent.put("UIType", "Popup");
                addedEvent.put("platform", "ANDROID");

                if (ServiceManager.instance().getAnalytics() != null) {
                    ServiceManager.instance().getAnalytics().logEvent(4L, "uiInteraction", addedEvent, false, true);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }



        }

        this.mDelegate.onShown(location, this.mAttributes);

    }

    @Override
    public void onShowFailed(String location, Object caller) {
    	if (this.mBannerIsShown) {
            this.mBanners.show(true);
    	}
        this.mIsLocationVisible = false;
    	this.mDelegate.onShowFailed(location, this.mAttributes);
    	this.mAttributes = 0;
    }

    @Override
    public void onClosed(String location, Object caller) {
        Source closedSource = null;

        if(caller instanceof  Source){
            closedSource = (Source)caller;
        }

        if (closedSource != null) {
            mIsClosedByBackButton = closedSource.isClosedByBackButton();
        }

    	this.mIsLocationVisible = false;
    	if (this.mBannerIsShown) {
    		this.mBanners.show(true);
    	}

    	LocationData ld = this.mLocations.get(location);

        if (ld != null) {
        	if (!ld.force) {
        		// Only non-forced closes set the time the script receives as
        		// timeSinceLastPopupDisplay.
        		this.mLastDisplayTime = Utils.now();
        	}

            String source = this.getSourceName(caller);

            try {
                JSONObject addedEvent = new JSONObject();
                addedEvent.put("UIAction", "Location Manager Pop Ups - Close");
                addedEvent.put("UILocation", location);
                addedEvent.put("UIName", source);
                addedEvent.put("UIType", "Popup");
                addedEvent.put("platform", "ANDROID");

                if (ServiceManager.instance().getAnalytics() != null) {
                    // For promotionPage the event is passed to endLogEvent; other sources log a
                    // new uiInteraction event.
                    if(source.equals("promotionPage")){
                        ServiceManager.instance().getAnalytics().endLogEvent("uiInteraction", addedEvent);
                    } else {
                        ServiceManager.instance().getAnalytics().logEvent(4L, "uiInteraction", addedEvent, false, true);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
    	}

    	// The delegate receives the attributes set by show before they are zeroed.
    	this.mDelegate.onClosed(location, this.mAttributes);
    	this.mAttributes = 0;

    	// After closing, a location whose next source is already ready is announced again through
    	// onLocationLoaded.
    	if (ld != null) {
    		Source source = this.getSource(location);

    		if ((source != null) && source.isLocationReady(location)) {
    			this.onLocationLoaded(location, source);
    		}
        }

    }

    @Override
    public void onClicked(String location, Object caller) {
    	LocationData ld = this.mLocations.get(location);

        if (ld != null) {
            String source = this.getSourceName(caller);

            this.logAnalytics("Location Manager Pop Ups - Click", "location", location, "source", source);

            try {
                JSONObject addedEvent = new JSONObject();
                addedEvent.put("UIAction", "Location Manager Pop Ups - Click");
                addedEvent.put("UILocation", location);
                addedEvent.put("UIName", source);
                addedEvent.put("UIType", "Popup");
                addedEvent.put("platform", "ANDROID");

                if (ServiceManager.instance().getAnalytics() != null) {
                    ServiceManager.instance().getAnalytics().logEvent(4L, "uiInteraction", addedEvent, false, true);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

    }

    @Override
    public void onConfigurationFetched(boolean succeed) {
        this.initConfiguration(false);
        mIsOnConfigurationFetchedCalled=true;
        this.enable(mConfigurationFetcher.getBool("enable", true));
        // The first source found ready for sessionStart is reported and the method returns,
        // leaving the notify flag false; HashMap iteration order decides which source wins when
        // several are ready.
        for(Map.Entry<String, Source> entry : this.mSources.entrySet()) {
            Source source = entry.getValue();

    		if (this.mEnable && mNotifyWhenSessionStartIsReady && source.isLocationReady(LOCATION_SESSION_START)) {
                this.logSessionStartCacheTime(entry.getKey());
                this.mNotifyWhenSessionStartIsReady = false;
    			this.mDelegate.onLocationLoaded(LOCATION_SESSION_START, getAttributes(this.mSources.get(entry.getKey()), LOCATION_SESSION_START));
    			return;
    		}
		}

		// Reached only when no source is ready, so a later onLocationLoaded can still report
		// sessionStart.
		this.mNotifyWhenSessionStartIsReady = true;
    }
    
	@Override
	public void onConnectivityChanged() {
		// nothing to do
	}

    /**
     * Logs at most once per instance because mStartTime becomes -1; the elapsed value is capped as
     * text, e.g. 45 gives "45" and 300 gives "120+".
     */
    protected void logSessionStartCacheTime(String source) {
        if (this.mStartTime > 0) {
            long sessionStartCacheTime = Utils.now() - this.mStartTime;
            this.mStartTime = -1;
            this.logAnalytics("start session pop up cache - post launch",
                              "cache_time",
                              (sessionStartCacheTime <= 120) ? Long.toString(sessionStartCacheTime) : "120+",
                              "source",
                              source);
        }
    }

    /**
     * The JSONObject is built first, and nothing is logged when no analytics service is available.
     */
    protected void logAnalytics(String event, String param, String value, String param2, String value2) {
        try {
            JSONObject params = new JSONObject();
            params.put(param, value);
            params.put(param2, value2);

            if (ServiceManager.instance().getAnalytics() != null) {
                ServiceManager.instance().getAnalytics().logEvent(3L, event, params, false, true);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Maps a caller to a source name by its exact simple class name, so a subclass or any other
     * class yields null.
     */
    protected String getSourceName(Object caller) {
        String source = null;
        if (caller != null) {
            String sourceName = caller.getClass().getSimpleName();
            if(sourceName.compareTo("ChartboostImpl") == 0) {
                source = "chartboost";
            } else if(sourceName.compareTo("InterstitialsImpl") == 0) {
                source = "interstitial";
            } else if(sourceName.compareTo("PromotionPageImpl") == 0) {
                source = "promotionPage";
            }
        }
        return source;
    }

    protected void manageJSExtension(final PublishingSDKFileUtils fileUtils, final LocalStorage localStorage, final boolean onInit) {
        // The previously stored URL is read before anything changes so it can be compared with the
        // configured one.
        String prevJSUrl = localStorage.getString(JS_CONFIG_KEY);
        mJSUrl = mConfigurationFetcher.getString(JS_CONFIG_KEY);
        // Only during construction does a missing configured URL fall back to the stored one; on
        // later fetches a missing URL disables the manager below.
        if(onInit && mJSUrl == null){
            mJSUrl = localStorage.getString(JS_CONFIG_KEY);
        }
            if (mJSUrl != null) {
            final String jsDir = mAppInfo.getCacheDir()+JS_CACHE_PATH;
            String jsFilePath = getJSFilePath(fileUtils, jsDir);
            // The stored URL is written only after a successful unpack, so a matching URL plus a
            // .js file in the cache means the cached script can be reused without downloading.
            if (prevJSUrl != null && mJSUrl.equals(prevJSUrl) && jsFilePath != null) {
                if( mJSCode == null) {
                    if (jsFilePath != null) {
                        synchronized(this) {
                            mJSCode = fileUtils.getStringFromFile(jsFilePath);
                        }
                    } else {
                        Log.e(TAG, "could not find a js file at" +jsDir);
                    }
                }
            } else {
                // On a mismatch or missing file the download runs on the worker pool; the archive
                // path is jsDir plus the URL's last path segment, e.g. a URL ending in
                // "/rules.zip" gives jsDir + "/rules.zip".
                mExecutionPool.submit(new Runnable() {
                    @Override
                    public void run() {
                        downloadJSExtension(localStorage, fileUtils, jsDir, new HttpConnector(),
                                new ZipDecompress(jsDir+"/"+mJSUrl.substring(mJSUrl.lastIndexOf('/') + 1), jsDir));
                    }
                });
            }
        } else {
            Log.e(TAG, "could not parse jsUrl, locationMgr is disabled.");
            // This writes mEnable directly, bypassing the mPurchaseAd check in enable().
            mEnable = false;
        }
    }

    /**
     * Returns the absolute path of the first ".js" file in listing order, or null when the
     * directory is empty, cannot be listed or holds no such file.
     */
    protected String getJSFilePath(PublishingSDKFileUtils fileUtils, String path){
        File[] files = fileUtils.listFiles(path);
        File file = null;

        if (files != null && files.length > 0) {
            for (File loopFile : files) {
                if (loopFile.getName().endsWith(".js")){
                    file = loopFile;
                    break;
                }
            }
        } else {
            file = null;
        }

        return (file != null) ? file.getAbsolutePath() : null;
    }

    protected void downloadJSExtension (LocalStorage localStorage, PublishingSDKFileUtils fileUtils, String jsDir, HttpConnector connector, ZipDecompress zip) {
        // The same URL and cache check as manageJSExtension is repeated on the worker thread, so a
        // task queued behind one that already finished the same URL does nothing.
        String prevJSUrl = localStorage.getString(JS_CONFIG_KEY);
        String jsFilePath = getJSFilePath(fileUtils, jsDir);

        if (prevJSUrl == null || !mJSUrl.equals(prevJSUrl) || (jsFilePath == null)) {
            synchronized(this) {
                // The script is cleared first, so readiness checks report no script while the
                // directory is being replaced.
                mJSCode = null;
            }

            // The directory is emptied and recreated if missing, so getJSFilePath later finds only
            // files from the new archive.
            fileUtils.clearDir(jsDir);

            if( !fileUtils.isFileExist(jsDir) ) {
                fileUtils.makeDir(jsDir);
            }

            Log.d(TAG, "startDownload url: "+ mJSUrl);

            // The archive is downloaded into jsDir and then unpacked there; a failed step only
            // logs, leaving mJSCode null and the stored URL unchanged, so the next configuration
            // triggers a new attempt.
            if (connector.startDownload(mJSUrl, jsDir)) {

                if (zip.unzip()) {
                    // look up the js file unpacked from the new archive
                    jsFilePath = getJSFilePath(fileUtils, jsDir);
                    if (jsFilePath != null) {
                        synchronized(this) {
                            Log.v(TAG, "finished unpacking js extension - " + mJSUrl.substring(mJSUrl.lastIndexOf('/') + 1));
                            // The URL is stored only after the .js file is found, which is what
                            // lets manageJSExtension trust the cache later.
                            localStorage.setString(JS_CONFIG_KEY, mJSUrl);
                            mJSCode = fileUtils.getStringFromFile(jsFilePath);

                            //check if there is location that should be shown
                            Map<String, LocationData> locations = this.mLocations;
                            for (String key : locations.keySet()) {
                                LocationData ld = locations.get(key);
                                if (ld != null) {
                                    Source source = getSource(key);
                                    if (source != null && source.isLocationReady(key)) {
                                        this.onLocationLoaded(key, source);
                                    }
                                }
                            }

                        }
                    } else {
                        Log.e(TAG, "could not find a js file at" + jsDir);
                    }
                } else {
                    Log.e(TAG, "failed to unzip js code");
                }
            } else {
                Log.e(TAG, "failed to download js code");
            }
        }
    }

	protected void initConfiguration(boolean onInit) {
        // When the "rewardedVideos" section or "timeIntervalSequence" is absent, the earlier
        // values of these fields are kept.
        ConfigurationFetcherHelper rvConfig = mConfigurationFetcher.getHelper(RV_CONFIG_KEY);
        if(rvConfig != null){
            mResetTimeBetweenPopups = rvConfig.getBool(RV_RESET_TIME_KEY, false);
            mResetCounterPopups = rvConfig.getBool(RV_RESET_COUNTER_KEY, false);
        }

        JSONArray timeIntervalSequenceArr = mConfigurationFetcher.getJSONArray("timeIntervalSequence");
        if(timeIntervalSequenceArr != null){
            mTimeIntervalSequenceLength = timeIntervalSequenceArr.length();
        }

        // The script is handled before the locations are parsed, using a new file helper and a
        // LocalStorage bound to the app activity.
        manageJSExtension(new PublishingSDKFileUtils(), new LocalStorage(mAppInfo.getActivity()), onInit);

        JSONObject locations = mConfigurationFetcher.getJSONObject("locations");
        // Without a "locations" object, the previous locations and source assignments stay in
        // place.
        if (locations != null) {

            // Every source loses its locations and session appearance count before the new
            // configuration is applied.
            for (Map.Entry<String, Source> entry : this.mSources.entrySet()) {
                Source source = entry.getValue();
                source.clearLocations();
                source.resetTotalNumOfAppearancesInSession(entry.getKey());
            }

            this.mLocations.clear();
            HashMap<String, Set<String>> locationsMap = new HashMap<String, Set<String>>();
            HashSet<String> ppLocations = new HashSet<String>();
            HashSet<String> interLocations = new HashSet<String>();
            HashSet<String> cbLocations = new HashSet<String>();

            Iterator<String> locationsKeys = locations.keys();
            while(locationsKeys.hasNext()) {
                try {
                    String locationName = locationsKeys.next();
                    LocationData data = this.mLocations.get(locationName);

                    JSONObject location = locations.getJSONObject(locationName);

                    JSONArray source = null;
                    // A location without a readable "source" array is skipped entirely and will
                    // not appear in mLocations.
                    if (location.has("source")) {
                        try {
                            source = location.getJSONArray("source");
                        } catch (JSONException e) {
                            Log.e(TAG, "failed to parse source, exception: " + e.getMessage());
                        }
                    }

                    // forceShow defaults to false when missing or unreadable.
                    boolean force = false;
                    if (location.has("forceShow")) {
                        try {
                            force = location.getBoolean("forceShow");
                        } catch (JSONException e) {
                            Log.e(TAG, "failed to parse force, exception: " + e.getMessage());
                        }
                    }

                    if (source != null){
                        LocationData locationData = new LocationData(source, force);
                        this.mLocations.put(locationName, locationData);

                        // A location listing several recognised names goes into several sets; any
                        // other name, such as "none", adds it to no set.
                        for(int i=0; i<source.length(); i++){
                            try {
                                if(source.getString(i).equals("promotionPage")){
                                    ppLocations.add(locationName);
                                }
                                else if (source.getString(i).equals("chartboost")){
                                    cbLocations.add(locationName);
                                }
                                else if (source.getString(i).equals("interstitial")) {
                                    interLocations.add(locationName);
                                }
                            } catch (JSONException e) {
                                Log.e(TAG, "failed to parse source name for location, exception: " + e.getMessage());
                            }
                        }
                    }

                    // The same three set objects are put again on every iteration, so the final
                    // map holds all locations gathered.
                    locationsMap.put("chartboost", cbLocations);
                    locationsMap.put("interstitial", interLocations);
                    locationsMap.put("promotionPage", ppLocations);

                } catch (JSONException e) {
                    Log.e(TAG, "failed to parse location name, exception: " + e.getMessage());
                }
            }

            // Every registered source, including "none", receives the same map.
            for (Source src : this.mSources.values()) {
                src.setLocations(locationsMap);
            }
        }
	}

    @Override
    public void reportLocation(String location) {
        LocationData ld = this.mLocations.get(location);
        if(ld != null) {
            if(ServiceManager.instance().getAnalytics() != null && location != null) {
                try {
                    JSONObject data = new JSONObject();
                    data.put("location", location);
                    ServiceManager.instance().getAnalytics().logEvent(2L, "reportLocation", data, false, true);
                } catch (JSONException e) {
                    Log.e(TAG, "reportLocation. exception - "+e.getMessage());
                }
            }
            if (!ld.force) {
                Log.v(TAG, "reportLocation called for location - " + location);
                ld.reports++;
            }
        }
    }

    @Override
    public void onPsdkReady() {
        this.mIsPsdkReady = true;
    }

    @Override
    public void onPsdkNotReady() {
        this.mIsPsdkReady = false;
    }

    @Override
    public long isLocationReadyIgnorePsdkReadyness (String location) {
        return isLocationReadyJS(location, true);
    }

    protected long isLocationReadyJS(String location, boolean ignorePsdkReady) {
        // Gates run in order: unknown location, configuration not fetched, disabled and not
        // forced, PSDK not ready (unless forced or ignored), privacy dialog shown. Then the
        // script's "show" must be true and the source from getNextSource must be ready; the result
        // is its attributes.
        long result = 0;
        LocationData ld = this.mLocations.get(location);

        if (ld == null) {
            Log.d(TAG, "isLocationReady: location is not ready because no source is configured to location: " + location);
            result = 0;
        } else if(!mIsOnConfigurationFetchedCalled){
            Log.d(TAG, "isLocationReady: location is not ready because onConfigurationFetched has not been called yet");
            result = 0;
        } else if (!this.mEnable && !ld.force) {
            Log.d(TAG, "isLocationReady: location " + location + " is not ready because LocationMgr is disable");
            result = 0;
        } else if (!mIsPsdkReady && !ld.force && !ignorePsdkReady){
            Log.d(TAG, "isLocationReady: location " + location + " is not ready because psdk is not ready");
            result = 0;
        } else if(ServiceManager.instance().getConsentInstructor().isPrivacyWebViewDisplayed()) {
            Log.d(TAG, "isLocationReady: location " + location + " is not ready because privacy setting dialog is shown");
            result = 0;
        } else {
            String jsCodeCopy = null;
            // The script is copied under the lock, so a download thread replacing it cannot change
            // it during this evaluation.
            synchronized (this) {
                if (mJSCode != null) {
                    jsCodeCopy = mJSCode;
                }
            }

            if(jsCodeCopy != null) {
                String serializedData = serialize(location, ld);
                if (serializedData != null) {
                    Log.d(TAG, "isLocationReady: location " + location + " script input - " +serializedData);
                    JSONObject jsonResult = ServiceManager.instance().getJSExecutor().execJSON(jsCodeCopy, "isLocationReady", new Object[] {serializedData});
                    if(jsonResult != null){
                        Log.d(TAG, "isLocationReady: location " + location + " script result - " +jsonResult.toString());
                        boolean willBeShown = jsonResult.optBoolean("show", false);
                        if(willBeShown){
                            Source source = this.getSource(location);

                            if (source == null) {
                                Log.d(TAG, "isLocationReady: location " + location + " is not ready because no source is configured to this location.");
                                result = 0;
                            } else {
                                if (!source.isLocationReady(location)) {
                                    Log.d(TAG, "isLocationReady: location " + location + " is not ready because the source is not ready.");
                                    result = 0;
                                } else {
                                    result = getAttributes(source, location);
                                }
                            }
                        } else {
                            // When "show" is false, the script's reason and code are only logged
                            // and the result stays 0.
                            String reason = jsonResult.optString("reason");
                            String code = jsonResult.optString("code");
                            Log.v(TAG, "location " + location + " will not show. Reason - "+reason+". code - "+code);
                        }
                    } else {
                        Log.e(TAG, "did not get response from js extension, location " + location + " is not ready.");
                    }
                }else {
                    Log.e(TAG, "failed to serialize data for js extension, location " + location + " is not ready.");
                }
            } else {
                Log.e(TAG, "could not obtain js extension, location " + location + " is not ready.");
            }
        }

        return result;
    }

	@Override
	public void promotionPageWebViewParseResponse(String response) {
		Source ppSource = this.mSources.get("promotionPage");
		
		if (ppSource != null) {
			((PromotionPageImpl)ppSource).webViewParseResponse(response);
		}
	}

	@Override
	public void promotionPageCloseWebView() {
		Source ppSource = this.mSources.get("promotionPage");
		
		if (ppSource != null) {
			((PromotionPageImpl)ppSource).webViewClose();
		}
	}

	@Override
	public LocationInternalDelegate promotionPageGetInternalDelegate() {
		return (LocationInternalDelegate)this.mSources.get("promotionPage");
	}

	@Override
	public boolean isClosedByBackButton() {
		return this.mIsClosedByBackButton;
	}

    public String getLocations() {
        // Comma-joined location names in HashMap order; an empty string when no locations are
        // configured.
        return TextUtils.join(",", mLocations.keySet());
    }

	@Override
	public void levelOfFirstPopupStatus(boolean enabled) {
		Log.v(TAG, "levelOfFirstPopupStatus: set to "+enabled);
		
		mCheckLevel = enabled;
	}

    @Override
    public void onResume(AppLifeCycleResumeState resumeState, Object caller) {
        if(resumeState == AppLifeCycleResumeState.ALCRS_NEW_SESSION || resumeState == AppLifeCycleResumeState.ALCRS_RESTART_APP) {
            // reset the per-session state when a new session starts
            mIsOnConfigurationFetchedCalled=false;
            mTimeIntervalSequenceIndex = 0;
            mRewardedVideoShowCount = 0;
        }
    }

    /**
     * Asks the script's getNextSource with the serialized state; returns null when no script is
     * loaded, the location is unknown, the script gives no result, or the name is not a registered
     * source.
     */
    private Source getSource(String location) {
        Source source = null;
        String jsCodeCopy = null;
        synchronized (this) {
            if (mJSCode != null) {
                jsCodeCopy = mJSCode;
            }
        }

        if(jsCodeCopy != null) {
            LocationData ld = this.mLocations.get(location);
            if(ld != null){
                String serializedData = serialize(location, ld);
                JSONObject result = ServiceManager.instance().getJSExecutor().execJSON(jsCodeCopy, "getNextSource", new Object[] {serializedData});
                if(result != null) {
                    String sourceName = result.optString("source");
                    if(sourceName != null){
                        source = mSources.get(sourceName);
                    }
                }
            }
        }
        return source;
    }

    /**
     * Uses only the first listed source name, without consulting the script.
     */
    private Source getLocalSource(String location){
        Source source = null;
        LocationData ld = this.mLocations.get(location);
        if(ld != null){
            List<String> list = ld.source;
            if (list != null && !list.isEmpty()) {
                source = mSources.get(list.get(0));
            }
        }
        return source;
    }

    /**
     * Produces {"locationMgrConfig": full config, "gameState": {...}} as a string, or null on a
     * JSON error; the game state includes every location's show count, not only the one being
     * checked.
     */
    protected String serialize(String location, LocationData locationData) {
        String result = null;
        try {
            JSONObject gameState = new JSONObject();
            gameState.put("locationToCheck", location);

            JSONObject locationShows = new JSONObject();
            for (String loc : mLocations.keySet()) {
                locationShows.put(loc, mLocations.get(loc).shows);
            }

            gameState.put("locationShows",locationShows);
            gameState.put("currentSessionNumber", ServiceManager.instance().getAppLifeCycleMgr().getSessionNumber());
            // if level is available use it otherwise set checkLevel to false
            int level = ServiceManager.instance().getGlobalData().getLevel();
            // A level of 0 or less is not sent, and checkLevel is false in that case.
            if(level > 0){
                gameState.put("currentLevel",level);
                gameState.put("checkLevel", true);
            } else {
                gameState.put("checkLevel",false);
            }
            // Both times are divided by 1000 and truncated to int, e.g. 61500 becomes 61.
            gameState.put("totalSessionTime", (int)(ServiceManager.instance().getPsdkTimeManager().getTotalSessionTime() / 1000));
            gameState.put("totalGameTime", (int)(ServiceManager.instance().getPsdkTimeManager().getTotalGameTime() / 1000));
            gameState.put("locationReportCount", locationData.reports);
            gameState.put("rewardedVideosShownCount", mRewardedVideoShowCount);
            gameState.put("lastSessionStartSessionNumber",mLastSessionStartSeenSessionNumber);
            gameState.put("timeIntervalSequenceIndex",mTimeIntervalSequenceIndex);
            // Stays -1 when nothing has been displayed yet, and the script receives that value.
            long timePassSinceLastPopupDisplay = -1;
            if (mLastDisplayTime == -1) {
                Log.d(TAG, "serialize: timePassSinceLastPopupDisplay: was not displayed yet");
            }
            else {
               timePassSinceLastPopupDisplay = Utils.now() - mLastDisplayTime;
                Log.d(TAG, "serialize: timePassSinceLastPopupDisplay: "+timePassSinceLastPopupDisplay);
            }
            gameState.put("timeSinceLastPopupDisplay",timePassSinceLastPopupDisplay);

            // Each source's session appearance count is sent under its registration name.
            JSONObject sourceTypeDisplayCount = new JSONObject();
            for (String sourceName : this.mSources.keySet()){
                sourceTypeDisplayCount.put(sourceName, this.mSources.get(sourceName).getTotalNumOfAppearancesInSession(sourceName));
            }

            gameState.put("sourceTypeDisplayCount", sourceTypeDisplayCount);
            gameState.put("isPsdkReady", this.mIsPsdkReady);
            gameState.put("locationMgrEnabled", this.mEnable);

            JSONObject jsonContainer = new JSONObject();
            jsonContainer.put("locationMgrConfig", mConfigurationFetcher.getJSONObject());
            jsonContainer.put("gameState", gameState);
            result = jsonContainer.toString();
        } catch (JSONException e) {
            Log.e(TAG, "failed to serialize info. exception - "+e.getMessage());
        }
        return result;
    }

    @Override
    public void rewardedAdWasShown() {
        // With the time reset flag, the rewarded ad counts as the last popup display; the counter
        // becomes 1 only when no non-forced location has been shown yet, so otherwise it is left
        // as it was.
        if(mResetTimeBetweenPopups){
            mLastDisplayTime = Utils.now();
            int totalShows = 0;
            synchronized (this) {
                for (String key : this.mLocations.keySet()) {
                    LocationData locationData = this.mLocations.get(key);
                    if (!locationData.force) {
                        totalShows += locationData.shows;
                    }
                }
            }
            if (totalShows == 0) {
                mRewardedVideoShowCount = 1;
            }
        }
        // With the counter reset flag, reports are zeroed for every location, forced ones
        // included.
        if(mResetCounterPopups){
            synchronized (this) {
                for (String key : this.mLocations.keySet()) {
                    LocationData locationData = this.mLocations.get(key);
                    locationData.reports = 0;
                }
            }

        }
    }
}
