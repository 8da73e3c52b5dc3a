/*
 * Records analytics events and ships them to an Amazon Kinesis stream through a TTKinesisRecorder.
 * agentConfigure computes when the key expires and refreshes user, experiment and profile data;
 * when the key has changed, it decodes the region, stream and credentials from it and builds the
 * recorder on a single-thread executor. Each event is wrapped by agentModifyParams in an envelope
 * holding session data, counters and a timestamp. saveKinesisLog then either returns false, which
 * leaves the event unsent, or queues enrichment and saving on the executor. While the app is in
 * the foreground, a repeating timer submits saved records every mInterval seconds. onStop cancels
 * that timer and arms a one-shot 45 second forced flush, which onResume cancels;
 * determineStorageMode combines mTTID, the recorder, mWaitForKinesisSetup and mExpiration to
 * decide whether the base class holds events back.
 */
package com.privotec.publishingsdk.analyticsagents.ttanalytics;

import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.internal.StaticCredentialsProvider;
import com.amazonaws.regions.Regions;
import com.privotec.publishingsdk.analytics.AnalyticsAgent;
import com.privotec.publishingsdk.analytics.StorageManager;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.GlobalData;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.AdvertisingIdClient;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.LocalStorage;
import com.privotec.publishingsdk.core.utils.PSDKTimeManager;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.services.AnalyticsDelegate;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;

public class TTAnalyticsAgent extends AnalyticsAgent {

	/**
	 * Local storage key for the per-install client id. saveKinesisLog stamps this id on each event
	 * it queues, and forgetUser replaces it.
	 */
	private static final String TT_ANALYTICS_PERSISTENCY_CLIENT_ID_KEY = "ttAnalyticsClientId";

	/**
	 * Event field holding a random UUID. saveKinesisLog adds it only when it is absent, so an
	 * event object that is saved again keeps the same value.
	 */
	public static final String TT_ANALYTICS_UNIQUE_INDEX = "uniqueIndex";

	public static final String TAG = TTAnalyticsAgent.class.getSimpleName();
	
	public final String ANALYTICS_TT_KEY = "key";
	/**
	 * Config key for the seconds between scheduled submissions. A missing or zero value falls back
	 * to 60.
	 */
	public final String ANALYTICS_TT_INTERVAL = "interval";
    /**
     * Config key for the key lifetime in seconds. The default is 86400 when the config lacks it.
     */
    public final String ANALYTICS_TT_SESSION_DURATION = "sessionDuration";
	
	/**
	 * Used both as the type and as the event name of session start events.
	 */
	public final String TT_ANALYTICS_TYPE_SS = "sessionStart";
	public final String TT_ANALYTICS_TYPE_LOGEVENT = "logEvent";
	public final String TT_ANALYTICS_USER_ID = "userId";
	public final String TT_ANALYTICS_TTID = "ttID";
	public final String TT_ANALYTICS_SESSION_ID = "sessionId";
	public final String TT_ANALYTICS_TYPE = "type";
	public final String TT_ANALYTICS_TIME = "time";
	public final String TT_ANALYTICS_PARAMS = "params";
	public final String TT_ANALYTICS_BUNDLE_ID = "bundleID";
	public final String TT_ANALYTICS_STORE = "store";
	public final String TT_ANALYTICS_CONNECTION_TYPE = "internetConnectionState";
	public final String TT_ANALYTICS_OS_VERSION = "osVersion";
	public final String TT_ANALYTICS_DEVICE_LANG = "deviceLang";
	public final String TT_ANALYTICS_PSDK_LANG = "psdkLang";
	public final String TT_ANALYTICS_APP_VERSION = "appVersion";
	public final String TT_ANALYTICS_PSDK_VERSION = "psdkVersion";
	public final String TT_ANALYTICS_PLATFORM_VERSION = "gameVersion";
	public final String TT_ANALYTICS_SESSION_INDEX = "sessionIndex";
	public final String TT_ANALYTICS_DEVICE_TIME_ZONE = "deviceTimeZone";
	public final String TT_ANALYTICS_DEVICE_MODEL = "deviceModel";
	public final String TT_ANALYTICS_GEO_CODE = "geoCode";
	public final String TT_ANALYTICS_ANONYMOUS_VAL = "anonymous";
	/**
	 * Geo code used when the config supplies none.
	 */
	public final String TT_ANALYTICS_UNKNOWN_VAL = "UNKNONWN";
	public final String TT_ANALYTICS_EVENT_NAME = "eventName";
	public final String TT_ANALYTICS_LOG_EVENT_IN_BACKROUND = "inBackground";
	public final String TT_ANALYTICS_EXPERIMENT_GROUP = "experimentGroup";
	public final String TT_ANALYTICS_EXPERIMENT_NAME = "experimentName";
	public final String TT_ANALYTICS_PROFILE_ID = "profileId";
	public final String TT_ANALYTICS_PROFILE_NAME = "profileName";
	/**
	 * Joda pattern giving millisecond precision and a numeric zone offset such as +0000, always
	 * formatted with the US locale.
	 */
	public final String TIMESTAMP_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

	public final String TT_ANALYTICS_START_TIME = "ttAnalyticsStartTime";
	public final String TT_ANALYTICS_EVENT_DURATION = "eventDuration";
	public final String TT_ANALYTICS_TOTAL_GAME_DURATION = "totalGameDuration";
	public final String TT_ANALYTICS_GAME_DURATION = "gameDuration";


	
	/**
	 * Persisted expiration in epoch millis, so a failed service call can still use the last known
	 * expiration.
	 */
	private final String TT_ANALYTICS_EXP_PERSISTENCY_KEY = "ttAnalyticsExpiration";

	/**
	 * Both counters are persisted as longs and restored in the constructor, so numbering continues
	 * across restarts.
	 */
	public final String TT_ANALYTICS_LOG_EVENT_COUNTER_PERSISTENCY_KEY = "ttAnalyticsLogEventCounter";
	public final String TT_ANALYTICS_SENT_EVENT_COUNTER_PERSISTENCY_KEY = "ttAnalyticsSentEventCounter";
	/**
	 * Assigned when an event envelope is built.
	 */
	public final String TT_ANALYTICS_LOG_EVENT_COUNTER = "logEventCounter";
	/**
	 * Assigned once, when an event is first queued to the recorder.
	 */
	public final String TT_ANALYTICS_SENT_EVENT_COUNTER = "sentEventCounter";

	protected LocalStorage mLocalStorage;

	/**
	 * Repeating foreground submission timer. A null value means none is scheduled, and
	 * scheduleKinesis relies on that.
	 */
	protected Timer mTimer;
    /**
     * One-shot timer armed by onStop to force a flush while the app is in the background.
     */
    protected Timer mBackgroundTimer;

    protected int mInterval;
	/**
	 * Single-thread executor, so setup, saves, submissions and lifecycle work run one at a time in
	 * the order they were submitted.
	 */
	protected ExecutorService mExecutionPool;
	/**
	 * Stays true until the recorder is built or the app resumes, and is set again on stop. While
	 * it is true, events are not sent directly.
	 */
	protected boolean mWaitForKinesisSetup;
	protected String mStore;
	protected String mPsdkLanguage;
	protected String mGamePlatformVersion;
	
	protected String mGeoCode;
	protected String mExperimentGroup;
	protected String mExperimentName;
	protected String mProfileId;
	protected String mProfileName;

	protected String mSessionId;

	protected TTKinesisRecorder mTTKinesisRecorder;

	/**
	 * Session number of the last session start that was sent. It begins at -1, so the first
	 * startNewSession call always sends.
	 */
	protected long mSessionStartSentNum;
	
	/**
	 * Positions of the fields in the decoded key, which is split on ';'.
	 */
	protected final int ENCODED_DATA_INDEX_REGION = 0;
	protected final int ENCODED_DATA_INDEX_STREAM = 1;
	protected final int ENCODED_DATA_INDEX_KEY = 2;
	protected final int ENCODED_DATA_INDEX_SECRET = 3;
	protected final int ENCODED_DATA_INDEX_TOKEN = 4;
	protected final int ENCODED_DATA_INDEX_EXPIRATION = 5;
	/**
	 * The decoded key must split into exactly this many fields, or it is rejected.
	 */
	protected final int ENCODED_DATA_NUM_OF_PARAMS = 6;

	/**
	 * Set by onResume. Until then, envelopes carry JSON null for the session id and index, and
	 * saveKinesisLog fills them in later.
	 */
	protected boolean mOnResumeCalled;

	protected String mTTID;
	protected String mStream;
	protected Regions mRegion;
	protected String mEncodedKey;
	protected String mSecret;
	protected String mToken;
	protected AdvertisingIdClient.AdInfo mAdInfo;
	/**
	 * Epoch millis after which the key counts as expired.
	 */
	protected long mExpiration;

	protected int mSentEventCounter;
	protected int mLogEventCounter;

	protected String mUserId;
	protected boolean mUserIdFetchDone;

	protected String mClientId = null;

	/**
	 * Leaves every field at its Java default and does no setup.
	 */
	protected TTAnalyticsAgent() {
		super();
	}

	/**
	 * Loads or creates the client id, reads the interval, store, language, platform version and
	 * geo code from config, and restores both counters from local storage.
	 */
	public TTAnalyticsAgent( PublishingSDKAppInfo pSDKAppInfo, Map<String, Object> configData, StorageManager storageManager, AppLifeCycleMgr appLifeCycleMgr, AnalyticsDelegate delegate ) {
		super( pSDKAppInfo,
				configData,
				storageManager,
				appLifeCycleMgr,
				null );

		mLocalStorage = new LocalStorage( mAppInfo.getActivity() );
        mClientId = mLocalStorage.getString(TT_ANALYTICS_PERSISTENCY_CLIENT_ID_KEY);
        // The id is created once and persisted, so it survives restarts until forgetUser replaces
        // it.
        if (mClientId == null) {
            mClientId = UUID.randomUUID().toString();
			mLocalStorage.setString(TT_ANALYTICS_PERSISTENCY_CLIENT_ID_KEY, mClientId);
        }
		mSessionStartSentNum = -1;
		mUserIdFetchDone = false;
		mOnResumeCalled = false;
		mExecutionPool = Executors.newSingleThreadExecutor();
		ConfigurationFetcherHelper agentConfig = mConfig.getHelper(getServiceParamKey());
		mGamePlatformVersion = mConfig.getString("gamePlatformVersion");
		if( agentConfig != null ) {
			// Only the agent's own sub-config supplies the interval. Without it, mInterval stays 0
			// and the check below applies.
			mInterval = agentConfig.getInt( ANALYTICS_TT_INTERVAL, 60 );
		}
		mStore = mConfig.getString( TT_ANALYTICS_STORE );
		mPsdkLanguage = mConfig.getString( TT_ANALYTICS_PSDK_LANG );
		// Covers both a missing sub-config and an explicit 0, since Timer.schedule rejects a zero
		// period.
		if( mInterval == 0 ) {
			mInterval = 60;
		}
		// Events are held back until setupKinesis succeeds or onResume clears this flag.
		mWaitForKinesisSetup = true;
		// Stored as long but kept as int in memory.
		mLogEventCounter = (int) mLocalStorage.getLong(TT_ANALYTICS_LOG_EVENT_COUNTER_PERSISTENCY_KEY, 0);
		mSentEventCounter = (int) mLocalStorage.getLong(TT_ANALYTICS_SENT_EVENT_COUNTER_PERSISTENCY_KEY, 0);

		mGeoCode = mConfig.getString(TT_ANALYTICS_GEO_CODE, TT_ANALYTICS_UNKNOWN_VAL);
	}
	
	/**
	 * Re-reads the interval and sets the expiration. If the key is still valid, it refreshes the
	 * TTID, geo code, experiment and profile fields, then either reuses the existing recorder
	 * (same key) or decodes the new key and rebuilds the recorder. It returns true on every path,
	 * including an expired or corrupt key.
	 */
	@Override
	protected boolean agentConfigure( boolean serviceSucceeded ) {
		ConfigurationFetcherHelper agentConfig = mConfig.getHelper(getServiceParamKey() );
		// Kept so that, with a changed key, the timer is rescheduled only when the interval
		// actually changed.
		int prevInterval = mInterval;
		if( agentConfig != null ) {
			mInterval = agentConfig.getInt( ANALYTICS_TT_INTERVAL, 60 );
		}

		if( serviceSucceeded ) {
			// For example, with sessionDuration 86400 the key expires 86,400,000 ms from now. The
			// value is persisted for use after later failures.
			mExpiration = (new DateTime()).getMillis() + (mConfig.getLong(ANALYTICS_TT_SESSION_DURATION, 86400)*1000);
			mLocalStorage.setLong(TT_ANALYTICS_EXP_PERSISTENCY_KEY, mExpiration);
		} else {
			// Yields -1 when nothing was stored. -1 is always in the past, so the expired branch
			// below is taken.
			mExpiration = mLocalStorage.getLong(TT_ANALYTICS_EXP_PERSISTENCY_KEY, -1);
		}
		
		// When expired, no recorder is built and the storage mode is not changed here.
		if( mExpiration <= (new DateTime()).getMillis() ) {
			Log.e(TAG, "key recieved from service has expired. Events will be internally logged but sent only when valid key is recieved and initiated." );
		} else {
			if( mInterval == 0 ) {
				mInterval = 60;
			}

			// updateTTID re-evaluates the storage mode itself when it finds a user id.
			updateTTID();

			mGeoCode = mConfig.getString(TT_ANALYTICS_GEO_CODE, TT_ANALYTICS_UNKNOWN_VAL);

			GlobalData global = ServiceManager.instance().getGlobalData();
			// "NA" stays when any link in the chain is null. saveKinesisLog later swaps "NA"
			// values in session start events for the current ones.
			mExperimentGroup = "NA";
			if (global != null && global.getExperiment() != null && global.getExperiment().getGroup() != null) {
				mExperimentGroup = global.getExperiment().getGroup();
			}
			
			mExperimentName = "NA";
			if (global != null && global.getExperiment() != null && global.getExperiment().getName() != null) {
				mExperimentName = global.getExperiment().getName();
			}
			
			mProfileId = "NA";
			if (global != null && global.getProfileId() != null) {
				mProfileId = global.getProfileId();
			}
			
			mProfileName = "NA";
			if (global != null && global.getProfileName() != null) {
				mProfileName = global.getProfileName();
			}
			
			// mPreviousKey and mKey come from the base class. An unchanged key means the current
			// credentials still hold, so the existing recorder is kept.
			if( mPreviousKey != null && mPreviousKey.equals( mKey ) ) {
				if( mTTKinesisRecorder != null ) {
					mWaitForKinesisSetup = false;
					determineStorageMode();
				}
				// Restarts the schedule with a possibly new interval. The first run after a reset
				// happens immediately.
				resetTimer();
			} else {
				if( mInterval != prevInterval ) {
					resetTimer();
				}
				// get data from key.
				byte[] data = Base64.decode(mKey.getBytes(), 1, mKey.length() - 1, Base64.DEFAULT);
				// The key's first character is skipped before Base64 decoding. The decoded UTF-8
				// text must hold region, stream, access key, secret, token and expiration, in that
				// order; the expiration field is not read here.
				try {
					String[] params = new String(data ,"UTF-8").split( ";" );
					if( params.length != ENCODED_DATA_NUM_OF_PARAMS ) {
						Log.e(TAG, "encoded key is corrupt. Will not initiate with new data." );
						// Returns without touching the fields or recorder set up from the previous
						// key.
						return true;
					}
					mRegion = getValidRegion( params[ ENCODED_DATA_INDEX_REGION ] );
					mStream = params[ ENCODED_DATA_INDEX_STREAM ];
					mEncodedKey = params[ ENCODED_DATA_INDEX_KEY ];
					mSecret = params[ ENCODED_DATA_INDEX_SECRET ];
					mToken = params[ ENCODED_DATA_INDEX_TOKEN ];
				} catch (UnsupportedEncodingException e) {
					Log.e(TAG, "failed to decode endcodedData and will not init TT Analytics. Exception - " + e.toString() );
				} catch( IllegalArgumentException e ) {
					Log.e(TAG, "failed to parse aws region. will not init TT analytics service.");
				}
				// Runs asynchronously, so the recorder is not ready yet when agentConfigure
				// returns.
				setupKinesis();
			}
		}
		return true;
	}
	
	/**
	 * A cancelled Timer cannot be reused, so the reference is cleared for scheduleKinesis to
	 * create a fresh one.
	 */
	protected void cancelTimer() {
		if( mTimer != null ) {
			mTimer.cancel();
			mTimer = null;
		}
	}
	
	/**
	 * Cancelling must come first, because scheduleKinesis does nothing while mTimer is non-null.
	 */
	protected void resetTimer() {
		cancelTimer();
		scheduleKinesis();
	}

	/**
	 * On the executor, ensures the cache directory exists, builds session credentials from the
	 * decoded key fields and creates the recorder. On success it clears the wait flag and
	 * re-evaluates the storage mode; on failure it logs the error and reports it as an exception
	 * event, leaving the previous recorder in place.
	 */
	public void setupKinesis() {

		mExecutionPool.submit( new Runnable() {
			@Override
			public void run() {
				String kinesisDirPath = mAppInfo.getCacheDir() + "/ttpsdk/kinesis/";
				File kinesisDir = new File(kinesisDirPath );
				// A failure here is only logged, and construction of the recorder is still
				// attempted.
				if( !kinesisDir.exists() && !kinesisDir.mkdirs() ) {
					Log.e(TAG, "Failed to create kinesis directory. TTAnalytics will not be active for this session." );
				}

				BasicSessionCredentials awsCredentials = new BasicSessionCredentials(mEncodedKey, mSecret, mToken);
				StaticCredentialsProvider ttAwsProvider = new StaticCredentialsProvider(awsCredentials);
				try {
					mTTKinesisRecorder = new TTKinesisRecorder(ttAwsProvider, mRegion, mStream, mAppInfo);
					mWaitForKinesisSetup = false;
					determineStorageMode();
				} catch (AmazonServiceException e) {
					Log.e(TAG, "failed to create kinesis recorder (service will not be active). Exception - " + e.getMessage() );
                    // The report goes through this agent's own logEvent, so it is held back while
                    // no recorder is ready.
                    logException("setup kinesis failed", e);
				} catch (Exception e) {
					Log.e(TAG, "failed to create kinesis recorder (service will not be active). Exception - " + e.getMessage() );
                    logException("setup kinesis failed", e);
				}
			}
		} );
	}
	
	/**
	 * Does nothing if a timer already exists. The timer thread only hands work to the executor, so
	 * submissions never overlap with saves. With delay 0 the first submission is immediate, and
	 * the period is mInterval*1000, e.g. 60000 ms for 60.
	 */
	public void scheduleKinesis() {
		if( mTimer == null ) {
			mTimer = new Timer();
			TimerTask sendRecords = new TimerTask() {
				@Override
				public void run() {
					mExecutionPool.submit( new Runnable() {
						@Override
						public void run() {
							submitKinesisRecords();
						}
					} );
				}
			};

			try {
				mTimer.schedule(sendRecords, 0, mInterval*1000);
			} catch (Exception e) {
				Log.e(TAG, "failed to schedule timer for record submission. Exception - " + e.getMessage());
                logException("schedule timer", e);
			}
		}
	}

	/**
	 * Also used for the per-event unique index, not only for session ids.
	 */
	public String generateSessionId() {
		return UUID.randomUUID().toString();
	}

	/**
	 * Params that already carry userId were built by this method or startNewSession, and are
	 * returned unchanged so they are not wrapped twice. Otherwise it builds a new envelope with
	 * the caller's params nested under "params". A JSON failure yields null, which saveKinesisLog
	 * treats as nothing to store.
	 */
	@Override
	protected JSONObject agentModifyParams(String eventName, JSONObject params) {
        if (params != null && params.has(TT_ANALYTICS_USER_ID)) {
            return params;
        }
		try {

			JSONObject event = new JSONObject();

			event.put( TT_ANALYTICS_USER_ID, "NA" );
			if( mTTID != null ) {
				event.put( TT_ANALYTICS_TTID, mTTID );
			}

			if( mOnResumeCalled ) {
				event.put( TT_ANALYTICS_SESSION_ID, mSessionId );
				event.put( TT_ANALYTICS_SESSION_INDEX, String.valueOf(mAppLifeCycleMgr.getSessionNumber()));
			} else {
				event.put( TT_ANALYTICS_SESSION_ID, JSONObject.NULL );
				event.put( TT_ANALYTICS_SESSION_INDEX, JSONObject.NULL );
			}

			DateTimeFormatter df = DateTimeFormat.forPattern( TIMESTAMP_FORMAT ).withLocale(Locale.US);
			String timeStamp = new DateTime().toString(df);

			event.put( TT_ANALYTICS_EVENT_NAME, eventName );
			event.put( TT_ANALYTICS_TIME, timeStamp );
			if (params != null) {
				event.put(TT_ANALYTICS_PARAMS, params);
			}
			event.put( TT_ANALYTICS_TYPE, TT_ANALYTICS_TYPE_LOGEVENT );
			event.put( TT_ANALYTICS_BUNDLE_ID, mAppInfo.getAppId() );
			event.put( TT_ANALYTICS_STORE, mStore );
			event.put( TT_ANALYTICS_LOG_EVENT_IN_BACKROUND, mStorageManager.isInBackground() );
			// Converts milliseconds to whole seconds by truncation, e.g. 90500 ms becomes 90.
			event.put( "timeSinceInstall", (int) (getPsdkTimeManager().getTotalGameTime() / 1000f ) );
			event.put( "timeInSession", (int) (getPsdkTimeManager().getTotalSessionTime() / 1000f ) );
			event.put( TT_ANALYTICS_GEO_CODE, mGeoCode);
			params = event;
			// Synchronized so concurrent callers get distinct numbers. Post-increment means a
			// counter of 5 gives the event 5 and persists 6, so the next run continues at 6.
			synchronized (this) {
				params.put(TT_ANALYTICS_LOG_EVENT_COUNTER, mLogEventCounter++ );
				LocalStorage localStorage = new LocalStorage(mAppInfo.getActivity());
				localStorage.setLong(TT_ANALYTICS_LOG_EVENT_COUNTER_PERSISTENCY_KEY, mLogEventCounter);
			}
			
		} catch (JSONException e) {
			Log.e(getName(), "internal error when modifying params. exception - " + e.getMessage());
            logException("agentModifyParams", e);
			params = null;
		}
		return params;
	}

	/**
	 * Returns false while the recorder, TTID or setup is missing and no forced flush is running.
	 */
	@Override
	protected boolean agentLogEvent(String eventName, JSONObject params) {
		return saveKinesisLog(params);
	}

	@Override
	protected void agentValidateParams(String eventName, JSONObject params) {

	}

	/**
	 * Queued behind any saves already on the executor, so the submission includes them before the
	 * force flag is cleared.
	 */
	@Override
	protected void flushIsDone() {
		mExecutionPool.submit( new Runnable() {
			@Override
			public void run() {
				submitKinesisRecords();
				mForceFlush = false;
			}
		} );
	}

	/**
	 * Only acts when the agent is enabled. The foreground timer stops at once, and the rest runs
	 * in order on the executor.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if( mEnabled ) {
			cancelTimer();

			mExecutionPool.submit(new Runnable() {
				@Override
				public void run() {
					// Logged while the wait flag still has its foreground value, so this event can
					// go straight to the recorder before the submission below.
					logEvent( "onStop", null, false, true);

					submitKinesisRecords();
					// With the flag set, determineStorageMode always picks stored mode until a
					// resume.
					mWaitForKinesisSetup = true;
					determineStorageMode();

					// Forty-five seconds later, a forced flush sends whatever was stored
					// meanwhile.
					scheduleBackgroundTimer();
				}
			});
		}
	}
	
	/**
	 * Sends at most one session start per session number, e.g. number 3 after 2 sends, and a
	 * second call for 3 does nothing. The number is recorded before the event is built, so a JSON
	 * failure does not lead to a retry. If saveKinesisLog cannot take the event, it goes to the
	 * storage manager under the sessionStart type.
	 */
	public void startNewSession() {
        try {
            if (mSessionStartSentNum != mAppLifeCycleMgr.getSessionNumber()) {
                mSessionStartSentNum = mAppLifeCycleMgr.getSessionNumber();
                DateTimeFormatter df = DateTimeFormat.forPattern(TIMESTAMP_FORMAT).withLocale(Locale.US);
                String timeStamp = new DateTime().toString(df);

                JSONObject sessionStartEvent = new JSONObject();

                sessionStartEvent.put(TT_ANALYTICS_USER_ID, "NA");
                if (mTTID != null) {
                    sessionStartEvent.put(TT_ANALYTICS_TTID, mTTID);
                }

                String appVersion = mAppInfo.getAppVer();
                // A null or empty version becomes "NA".
                if (appVersion == null || appVersion.isEmpty()) {
                    appVersion = "NA";
                }

                if (mOnResumeCalled) {
                    sessionStartEvent.put(TT_ANALYTICS_SESSION_ID, mSessionId);
                    sessionStartEvent.put(TT_ANALYTICS_SESSION_INDEX, String.valueOf(mAppLifeCycleMgr.getSessionNumber()));
                } else {
                    sessionStartEvent.put(TT_ANALYTICS_SESSION_ID, JSONObject.NULL);
                    sessionStartEvent.put(TT_ANALYTICS_SESSION_INDEX, JSONObject.NULL);
                }

                sessionStartEvent.put(TT_ANALYTICS_EXPERIMENT_GROUP, mExperimentGroup != null ? mExperimentGroup : "NA");
                sessionStartEvent.put(TT_ANALYTICS_EXPERIMENT_NAME, mExperimentName != null ? mExperimentName : "NA");
                sessionStartEvent.put(TT_ANALYTICS_PROFILE_ID, mProfileId != null ? mProfileId : "NA");
                sessionStartEvent.put(TT_ANALYTICS_PROFILE_NAME, mProfileName != null ? mProfileName : "NA");

                sessionStartEvent.put(TT_ANALYTICS_TYPE, TT_ANALYTICS_TYPE_SS);
                sessionStartEvent.put(TT_ANALYTICS_BUNDLE_ID, mAppInfo.getAppId());
                sessionStartEvent.put(TT_ANALYTICS_APP_VERSION, appVersion);
                sessionStartEvent.put(TT_ANALYTICS_CONNECTION_TYPE, getConnectionType());
                sessionStartEvent.put(TT_ANALYTICS_DEVICE_LANG, getLocaleLanguage());
                sessionStartEvent.put(TT_ANALYTICS_OS_VERSION, String.valueOf(Build.VERSION.SDK_INT));
                sessionStartEvent.put(TT_ANALYTICS_PLATFORM_VERSION, mGamePlatformVersion);
                sessionStartEvent.put(TT_ANALYTICS_PSDK_VERSION, "4.20.99.1");
                sessionStartEvent.put(TT_ANALYTICS_PSDK_LANG, mPsdkLanguage);
                sessionStartEvent.put(TT_ANALYTICS_STORE, mStore);
                // Short, non-daylight display name of the default zone.
                sessionStartEvent.put(TT_ANALYTICS_DEVICE_TIME_ZONE, TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT));
                sessionStartEvent.put(TT_ANALYTICS_DEVICE_MODEL, Build.MODEL);
                sessionStartEvent.put(TT_ANALYTICS_GEO_CODE, mGeoCode);
                sessionStartEvent.put(TT_ANALYTICS_TIME, timeStamp);
                sessionStartEvent.put(TT_ANALYTICS_EVENT_NAME, TT_ANALYTICS_TYPE_SS);
                // Same counter and persistence as in agentModifyParams, so session starts and
                // regular events share one sequence.
                synchronized (this) {
                    sessionStartEvent.put(TT_ANALYTICS_LOG_EVENT_COUNTER, mLogEventCounter++);
                    LocalStorage localStorage = new LocalStorage(mAppInfo.getActivity());
                    localStorage.setLong(TT_ANALYTICS_LOG_EVENT_COUNTER_PERSISTENCY_KEY, mLogEventCounter);
                }
                if (!saveKinesisLog(sessionStartEvent)) {
                    mStorageManager.storeEvent(getName(), TT_ANALYTICS_TYPE_SS, sessionStartEvent);
                }

            }
        } catch(JSONException e) {
            Log.e(TAG, "Failed to create session start event json. Will not send this event. Exception - " + e.toString());
            logException("startNewSession", e);
        }
	}

	/**
	 * Checks in order: no network gives "none", then "wifi", then "mobile", otherwise "unknown".
	 */
	public String getConnectionType() {
		return !Utils.isNetworkAvailable( mAppInfo.getActivity() ) ? "none" : ( Utils.isConnectedWifi( mAppInfo.getActivity() ) ? "wifi" : ( Utils.isConnectedMobile( mAppInfo.getActivity() ) ? "mobile" : "unknown" ) );
	}

	/**
	 * Tries the lowercase region name form first, then the enum constant name. The first failure
	 * is reported even when the second form succeeds, and US_WEST_1 remains if both fail.
	 */
	public Regions getValidRegion( String regionName ) {
		Regions retVal = Regions.US_WEST_1;  // fallback when the region name is not recognized
		try {
			retVal = Regions.fromName(regionName);
		} catch(Exception e) {
			try {
				retVal = Regions.valueOf(regionName);
                logException("getValidRegion - " + regionName, e);

            } catch (Exception e1) {
                logException("getValidRegion - " + regionName, e1);
			}
		}
		return retVal;
	}

	/**
	 * A null event returns true, so it is not kept for retry. Without a forced flush, a missing
	 * TTID or recorder, or a pending setup returns false. Otherwise enrichment and saving are
	 * queued and it returns true before the save happens, so save errors are not reflected in the
	 * result.
	 */
	public boolean saveKinesisLog( final JSONObject jsonObject ) {

		if( jsonObject == null ) {
			Log.e(TAG, "internal error: event was not created correctly." );
			return true;
		}

		if (!mForceFlush && (mTTID == null || mTTKinesisRecorder == null || mWaitForKinesisSetup)) {
			return false;
		}

		mExecutionPool.submit( new Runnable() {
			@Override
			public void run() {
				try {

					if (!jsonObject.isNull(TT_ANALYTICS_GEO_CODE)) jsonObject.put(TT_ANALYTICS_GEO_CODE, (mGeoCode != null) ? mGeoCode : TT_ANALYTICS_UNKNOWN_VAL);
					// isNull is true for both absent keys and JSONObject.NULL, so envelopes built
					// before onResume or before the TTID was known get filled in here.
					if (jsonObject.isNull(TT_ANALYTICS_USER_ID)) jsonObject.put(TT_ANALYTICS_USER_ID, "NA");
					if (jsonObject.isNull(TT_ANALYTICS_TTID)) jsonObject.put(TT_ANALYTICS_TTID, mTTID);
					if (jsonObject.isNull(TT_ANALYTICS_SESSION_ID)) {
						try {
							jsonObject.put(TT_ANALYTICS_SESSION_ID, mSessionId);
						} catch (JSONException e) {
							Log.e(TAG, "failed to add sessionid to event. Exception - " + e.getMessage());
							logException("saveKinesisLog", e);
						}
					}

					// Only events that carry the field set to "NA", such as session starts, take
					// the current values.
					if (!jsonObject.isNull(TT_ANALYTICS_EXPERIMENT_GROUP) && jsonObject.getString(TT_ANALYTICS_EXPERIMENT_GROUP).equals("NA")) {
						jsonObject.put(TT_ANALYTICS_EXPERIMENT_GROUP, mExperimentGroup);
					}

					if (!jsonObject.isNull(TT_ANALYTICS_EXPERIMENT_NAME) && jsonObject.getString(TT_ANALYTICS_EXPERIMENT_NAME).equals("NA")) {
						jsonObject.put(TT_ANALYTICS_EXPERIMENT_NAME, mExperimentName);
					}
					
					if (!jsonObject.isNull(TT_ANALYTICS_PROFILE_ID) && jsonObject.getString(TT_ANALYTICS_PROFILE_ID).equals("NA")) {
						jsonObject.put(TT_ANALYTICS_PROFILE_ID, mProfileId);
					}
					
					if (!jsonObject.isNull(TT_ANALYTICS_PROFILE_NAME) && jsonObject.getString(TT_ANALYTICS_PROFILE_NAME).equals("NA")) {
						jsonObject.put(TT_ANALYTICS_PROFILE_NAME, mProfileName);
					}
					
					if (jsonObject.isNull(TT_ANALYTICS_SESSION_INDEX)) {
						try {
							jsonObject.put( TT_ANALYTICS_SESSION_INDEX, String.valueOf(mAppLifeCycleMgr.getSessionNumber()));
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// Added only once, so an event object saved again keeps its original unique
					// index.
					if(jsonObject.isNull( TT_ANALYTICS_UNIQUE_INDEX )) {
						jsonObject.put( TT_ANALYTICS_UNIQUE_INDEX, generateSessionId() );
					}

					// Numbered only on the first save of an event object. The counter is persisted
					// after the increment, as with the log counter.
					if (jsonObject.isNull(TT_ANALYTICS_SENT_EVENT_COUNTER)) {
						jsonObject.put(TT_ANALYTICS_SENT_EVENT_COUNTER, mSentEventCounter++);
						LocalStorage localStorage = new LocalStorage(mAppInfo.getActivity());
						localStorage.setLong(TT_ANALYTICS_SENT_EVENT_COUNTER_PERSISTENCY_KEY, mSentEventCounter);
					}

					// Overwritten on every save, so stored events saved after forgetUser carry the
					// new id.
					jsonObject.put("clientId", mClientId);
                    Log.v(getName(), "sent event - " + jsonObject.toString());
					mTTKinesisRecorder.saveRecord(jsonObject);
				} catch (AmazonServiceException e) {
					Log.e(TAG, "failed to save records to kinesis. Exception - " + e.getMessage());
                    logException("saveKinesisLog", e);
                } catch (Exception e) {
					Log.e(TAG, "failed to save records to kinesis. Exception - " + e.getMessage());
                    logException("saveKinesisLog", e);
                }
			}
		} );
		return true;
	}
	
	/**
	 * Does nothing while no recorder exists. Errors are logged and reported as exception events
	 * rather than thrown.
	 */
	public void submitKinesisRecords() {
		if( mTTKinesisRecorder != null ) {
			Log.v(TAG, "Submitting all stored TT Analytics Events - will now move to processing through kinesis server." );
            try {
                mTTKinesisRecorder.submitAllRecords();
            } catch (AmazonServiceException e) {
                Log.e(TAG, "AmazonServiceException::submitKinesisRecords failed to submit records to kinesis. Exception - " + e.getMessage());
                logException("submitKinesisRecords Amazon kinesis Error", e);
            } catch (Exception e) {
                Log.e(TAG, "Exception::submitKinesisRecords failed to submit records to kinesis. Exception - " + e.getMessage());
                logException("submitKinesisRecords Amazon kinesis Error", e);
            }
        }
	}

	protected void reSubmitKinesisRecords( Set<JSONObject> records ) {
		Log.v(TAG, "DEBUG reSubmitKinesisLog num of events - " + records.size() );

		// Copied before the hand-off, so later changes to the caller's set do not affect the loop
		// on the executor.
		final Set<JSONObject> eventsCopy = new HashSet<JSONObject>(records);
		
		mExecutionPool.submit( new Runnable() {
			@Override
			public void run() {
				for( JSONObject event : eventsCopy ) {
					saveKinesisLog(event);
				}
			}
		} );
	}

	/**
	 * Leaves stored mode only when the recorder and TTID exist, setup is done and the key stays
	 * valid for at least one more interval. For example, with interval 60 the expiration must be
	 * at least 60000 ms away.
	 */
	protected void determineStorageMode() {
		if( mTTKinesisRecorder != null && mTTID != null && !mWaitForKinesisSetup && mExpiration >= (new DateTime()).getMillis() + (mInterval*1000) ) {
			endStoredMode();
		} else {
			mStoreEventsMode = true;
		}
		Log.v(TAG, "DEBUG storage mode determined - mStoreEventsMode = " + mStoreEventsMode );
	}

	/**
	 * A null user id leaves the current mTTID unchanged and skips the mode check.
	 */
	public void updateTTID() {
		String userId = null;
		if( ServiceManager.instance() != null && ServiceManager.instance().getUserData() != null ) {
			userId = ServiceManager.instance().getUserData().getUserId();
		}
		if( userId != null ) {
			mTTID = userId;
			determineStorageMode();
		}
	}

	/**
	 * The flag is set on the caller's thread; the rest runs on the executor. It cancels the
	 * background flush and restarts the foreground timer if onStop removed it. A new session or
	 * restart gets a new session id and a session start event, and any other resume clears the
	 * wait flag set by onStop.
	 */
	@Override
	public void onResume( final AppLifeCycleResumeState resumeState, final Object caller ) {
		mOnResumeCalled = true;


		mExecutionPool.submit( new Runnable() {
			@Override
			public void run() {
				cancelBackgroundTimer();
				if (mTimer == null) {
					scheduleKinesis();
				}
				if (resumeState == AppLifeCycleResumeState.ALCRS_NEW_SESSION || resumeState == AppLifeCycleResumeState.ALCRS_RESTART_APP) {
					// generate new session id;
					mSessionId = generateSessionId();
                    // Runs after the id is assigned, so the session start event carries the new
                    // id.
                    startNewSession();

				} else {
					mWaitForKinesisSetup = false;
				}
				// Covers a plain resume that comes before any session id was created.
				if (mSessionId == null || mSessionId.isEmpty()) {
					mSessionId = generateSessionId();
				}
				determineStorageMode();
			}
		} );

	}

	/**
	 * Taken from the ServiceManager singleton on every call, not cached.
	 */
	@Override
	protected PSDKTimeManager getPsdkTimeManager() {
		return ServiceManager.instance().getPsdkTimeManager();
	}

	protected String getLocaleLanguage() {
		return Locale.getDefault().getLanguage();
	}

	@Override
	public String getName() {
		return TAG;
	}

	@Override
	protected String getServiceParamKey() {
		return "ttAnalytics";
	}

	/**
	 * Exceptions without a message are ignored. The report is a normal event named "Exception::"
	 * plus the given name, so it follows the same storage and sending path.
	 */
	protected void logException( String eventName, Exception e ) {
		if (e != null && e.getMessage() != null) {
			JSONObject params = new JSONObject();
			try {
				params.put("error", e.getMessage());
				logEvent("Exception::" + eventName, params, false, true);
			} catch (JSONException ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Only the foreground timer is cancelled here.
	 */
	@Override
	protected void onAgentDisabled() {
		Log.v(TAG, "agent disabled." );
		cancelTimer();
	}

	/**
	 * Does nothing while disabled. Otherwise it maps attribution entries into one event: missing
	 * values become "" or fixed defaults, and a missing or empty media source counts as "ORGANIC".
	 */
	@Override
	public void reportAttributionEvent(Map<String, String> attributionData) {
        Log.d(TAG,"TC-1838: TTreportAttributionEvent 1");
        if (!mEnabled) {
            Log.d(TAG, "TC-1838: TTreportAttributionEvent 2");
            return;
        }
		// Boolean.parseBoolean returns false for null and for any text other than "true", ignoring
		// case.
		boolean isFb = Boolean.parseBoolean(attributionData.get("is_fb"));

		try {
		JSONObject params = new JSONObject();

			params.put("acquisitionChannel", (attributionData.get("media_source") != null && attributionData.get("media_source").length() > 0) ? attributionData.get("media_source") : "ORGANIC");


			String attrStatus = attributionData.get("af_status");
			if (attrStatus != null) {
				// Case-insensitive test for a "non-organ" prefix, so "Non-organic" becomes
				// NON-ORGANIC and any other status becomes ORGANIC.
				if (attrStatus.matches("^[n|N][o|O][n|N]-[o|O][r|R][g|G][a|A][n|N].*")) {
					attrStatus = "NON-ORGANIC";
				} else {
					attrStatus = "ORGANIC";
				}
			} else {
				attrStatus = "ORGANIC";
			}
			params.put("afAttrStatus", attrStatus);

			params.put("afAttrMessage", attributionData.get("af_message") != null ? attributionData.get("af_message") : "");
			params.put("afAttrMediaSource", (attributionData.get("media_source") != null && attributionData.get("media_source").length() > 0) ? attributionData.get("media_source") : "ORGANIC");

			// campaign_name wins over campaign, with "" when both are missing.
			params.put("afAttrCampaign", (attributionData.get("campaign_name") != null) ? attributionData.get("campaign_name") : (attributionData.get("campaign")!= null) ? attributionData.get("campaign") : "" );
			params.put("afAttrClickID", attributionData.get("clickid") != null ? attributionData.get("clickid") : "");
			params.put("afAttrSiteID", attributionData.get("af_siteid") != null ? attributionData.get("af_siteid") : "");
			params.put("afAttrSub1", attributionData.get("af_sub1") != null ? attributionData.get("af_sub1") : "");
			params.put("afAttrSub2", attributionData.get("af_sub2") != null ? attributionData.get("af_sub2") : "");
			params.put("afAttrSub3", attributionData.get("af_sub3") != null ? attributionData.get("af_sub3") : "");
			params.put("afAttrSub4", attributionData.get("af_sub4") != null ? attributionData.get("af_sub4") : "");
			params.put("afAttrSub5", attributionData.get("af_sub5") != null ? attributionData.get("af_sub5") : "");
			// Missing or empty click and install times fall back to the epoch start.
			params.put("afAttrClickTime", (attributionData.get("click_time") != null && attributionData.get("click_time").length() > 0) ? attributionData.get("click_time") : "1970-01-01 00:00:00.000");
			params.put("afAttrInstallTime", (attributionData.get("install_time") != null && attributionData.get("install_time").length() > 0) ? attributionData.get("install_time") : "1970-01-01 00:00:00.000");

			params.put("afAttrAgency", attributionData.get("agency") != null ? attributionData.get("agency") : "");


			params.put("afAttrIsFacebook", isFb);
			// These ad group and ad set fields are added only when is_fb parsed as true.
			if (isFb) {
				params.put("afAttrAdgroupName", attributionData.get("adgroup") != null ? attributionData.get("adgroup") : "");
				params.put("afAttrAdgroupID", attributionData.get("adgroup_id") != null ? attributionData.get("adgroup_id") : "");
				params.put("afAttrCampaignID", attributionData.get("campaign_id") != null ? attributionData.get("campaign_id") : "");
				params.put("afAttrAdsetName", attributionData.get("Adset") != null ? attributionData.get("Adset") : "");
				params.put("afAttrAdsetID", attributionData.get("adset_id") != null ? attributionData.get("adset_id") : "");
				params.put("afAttrAdID", attributionData.get("ad_id") != null ? attributionData.get("ad_id") : "");
			}
            Log.d(TAG,"TC-1838: TTreportAttributionEvent 3");
			logEvent("appsFlyerAttribution", params, false, true);
		} catch (Exception e) {
			// Failures are only logged here, not reported through logException.
			Log.e(TAG, "failed to send attribution data to TTAnalytics. Exception - " + e.getMessage());			
		}
	}

	/**
	 * The new id is persisted at once and stamped on events at save time.
	 */
	@Override
	public void forgetUser() {
		mClientId = UUID.randomUUID().toString();
		mLocalStorage.setString(TT_ANALYTICS_PERSISTENCY_CLIENT_ID_KEY, mClientId);
		Log.v(TAG, "forgetUser - new client id is " + mClientId );

	}

	/**
	 * Creates a fresh one-shot timer that fires after 45000 ms. The flag lets saveKinesisLog
	 * bypass its readiness check while the storage manager flushes for this agent, and flushIsDone
	 * clears it.
	 */
	private void scheduleBackgroundTimer() {
		mBackgroundTimer = new Timer();
		TimerTask sendRecords = new TimerTask() {
			@Override
			public void run() {
				mForceFlush = true;
				mStorageManager.flush(TTAnalyticsAgent.this);
			}
		};

		try {
			mBackgroundTimer.schedule(sendRecords, 45000);
		} catch (Exception e) {
			Log.e(TAG, "failed to schedule timer for record submission. Exception - " + e.getMessage());
			logException("schedule timer", e);
		}
	}

	/**
	 * Clears the reference after cancelling, so a later check sees no pending background flush.
	 */
	private void cancelBackgroundTimer() {
		if( mBackgroundTimer != null ) {
			mBackgroundTimer.cancel();
			mBackgroundTimer = null;
		}
	}

}
