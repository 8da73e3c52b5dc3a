/*
 * Keeps a game-level-data bundle in the app cache in step with the version named by the fetched
 * configuration. Each configuration fetch calls runConfig, which starts an abort timer and an
 * AsyncTask. The task compares the installed version.txt with the configured gldVersion, downloads
 * the zip named by gldBundleLocation into the bundle directory, unpacks it into a temporary
 * directory and swaps that directory in. If the timer fires first, the run is marked Aborted, and
 * an unpack that finishes later leaves an abort.txt behind; the next construction, run or
 * new-session resume then completes the swap. Reaching Done, Error or Aborted notifies the startup
 * delegate, and each outcome is sent to analytics.
 */
package com.privotec.publishingsdk.runtimeconfig;

import android.os.AsyncTask;
import android.util.Log;

import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.HttpConnector;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.StartupDelegate;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.PublishingSDKFileUtils;
import com.privotec.publishingsdk.core.utils.ZipDecompress;
import com.privotec.publishingsdk.services.ConfigurationFetcherDelegate;
import com.privotec.publishingsdk.services.RuntimeConfig;
import com.privotec.publishingsdk.services.RuntimeConfigStatus;

import java.io.File;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class RuntimeConfigImpl extends AppLifeCycleDelegate implements RuntimeConfig {
	private final ConfigurationFetcherHelper mConfiguration;
	/**
	 * Installed bundle directory for one app version; it holds version.txt, the unpacked files
	 * and, during a run, the downloaded zip.
	 */
	private final String mBundleDir;
	/**
	 * Unpack target. finalizeInstallation renames it over mBundleDir, and an aborted install
	 * leaves abort.txt here with the pending version.
	 */
	private final String mTmpBundleDir;
	private final String mAppId;
    private final String mAppVer;
    private final String mStore;
	private final PublishingSDKFileUtils mFileUtils;
	private final AppLifeCycleMgr mAppLifeCycleMgr;
	private final StartupDelegate mStartupDelegate;
	/**
	 * Seconds before the abort timer fires. It comes from the timeout key with default 0, and a
	 * negative value disables the timer.
	 */
	private final long mUpdateTimeout;
	private Timer mAbortTimer;
	/**
	 * Written by setStatus under the instance lock; read by the task thread, the timer thread and
	 * callers.
	 */
	private RuntimeConfigStatus mStatus = RuntimeConfigStatus.NotInitialized;
	private PublishingSDKErrors mLastError;
	/**
	 * Epoch seconds when runConfig last started; logEvent measures elapsed time from it.
	 */
	private long mStartTime;
	private static final String TAG = RuntimeConfigImpl.class.getSimpleName();
    /**
     * Version reported by getGldVersion. It is set only when the installed version already matches
     * or a bundle was unpacked, so it is null until then.
     */
    private String mCurrentServerVersion;

    /**
     * Runs doInBackground off the calling thread; it takes no parameters and gives no result.
     */
    private class  RuntimeConfigAsyncTask extends AsyncTask<Void, Void, Void> {

		final RuntimeConfigImpl mRuntimeConfig;

		RuntimeConfigAsyncTask(RuntimeConfigImpl runtimeConfig) {
			mRuntimeConfig = runtimeConfig;
		}

		@Override
		protected Void doInBackground(Void... params) {
			mRuntimeConfig.doInBackground();
			return null;
		}
	}

	/**
	 * Fired by mAbortTimer on the Timer thread. It calls abort, which leaves a Done or Error
	 * status alone.
	 */
	private class AbortTask extends TimerTask {
		final RuntimeConfigImpl mRuntimeConfig;

		AbortTask(RuntimeConfigImpl runtimeConfig) {
			mRuntimeConfig = runtimeConfig;
		}


		@Override
		public void run() {
			mRuntimeConfig.abort();
		}
	}

	/**
	 * The status becomes Initialized without notifying the delegate, since only Done, Aborted and
	 * Error notify. The fetcher delegate starts a run on every fetch, whether the fetch succeeded
	 * or not, so construction itself downloads nothing.
	 */
	public RuntimeConfigImpl(AppLifeCycleMgr appLifeCycleMgr,
						 final Map<String, Object> config, final StartupDelegate startupDelegate, final PublishingSDKAppInfo appInfo, final String store)
	{
		mConfiguration = new ConfigurationFetcherHelper(config, "gameLevelData");
		mUpdateTimeout = mConfiguration.getInt("timeout", 0);
		mAppId = appInfo.getAppId();
        mAppVer = appInfo.getAppVer();
        mStore = store;
		// With cache dir /c and app version 2.1, the bundle lives in /c/ttpsdk/gld/2.1/ and the
		// temporary copy in /c/ttpsdk/gld_tmp/2.1/, so each app version keeps its own bundle.
		mBundleDir  = appInfo.getCacheDir() + "/ttpsdk/gld/" + appInfo.getAppVer() +  "/";
		mTmpBundleDir = appInfo.getCacheDir() + "/ttpsdk/gld_tmp/" + appInfo.getAppVer() +  "/";
		setStatus(RuntimeConfigStatus.Initialized);
		mLastError = PublishingSDKErrors.PSDK_NO_ERROR;
		mFileUtils = createPublishingSDKFileUtils();
		mStartupDelegate = startupDelegate;
		mAppLifeCycleMgr = appLifeCycleMgr;
        mAppLifeCycleMgr.register(this);
        // Completes a swap left pending by an earlier process before anything reads the bundle.
        checkAndReplaceAbortedVersion();
        ServiceManager.instance().getConfigurationFetcher().addConfigurationFetcherDelegate(new ConfigurationFetcherDelegate() {
            @Override
            public void onConfigurationFetched(boolean succeed) {
                runConfig();
            }

            @Override
            public void onConnectivityChanged() {

            }
        });
	}

	@Override
	public RuntimeConfigStatus getStatus() {
		return mStatus;
	}

	@Override
	public PublishingSDKErrors getPSDKLastError() {
		return mLastError;
	}

	@Override
	public String relativeToAbsolute(String filename) {
		// For example, levels/a.json resolves to mBundleDir plus levels/a.json. The result is null
		// when no such file exists, so callers can tell a missing asset.
		String filePath =  mBundleDir + filename;
		File file = new File(filePath);
		if (!file.exists())
			filePath =  null;
		return filePath;
	}

	@Override
	public void onResume(AppLifeCycleResumeState resumeState, Object caller) {
        if (RuntimeConfigStatus.NotInitialized == mStatus)
        {
            mLastError = PublishingSDKErrors.PSDK_RUNTIME_CONFIG_NOT_INITIALIZED_ERROR;
        }else if (resumeState == AppLifeCycleResumeState.ALCRS_RESTART_APP || resumeState == AppLifeCycleResumeState.ALCRS_NEW_SESSION)
        {
            checkAndReplaceAbortedVersion();
        }
	}

	/**
	 * Refuses a new run before initialization or while one is downloading or installing. Any other
	 * status, such as Initialized, Done, Error or Aborted, allows a rerun.
	 */
	private PublishingSDKErrors isReadyToRun()
	{
		PublishingSDKErrors ret = PublishingSDKErrors.PSDK_NO_ERROR;
		switch (mStatus)
		{
			case NotInitialized:
				ret = PublishingSDKErrors.PSDK_RUNTIME_CONFIG_NOT_INITIALIZED_ERROR;
				break;
			case Downloading:
				ret = PublishingSDKErrors.PSDK_RUNTIME_CONFIG_DOWNLOADING_ERROR;
				break;
			case Installing:
				ret = PublishingSDKErrors.PSDK_RUNTIME_CONFIG_INSTALLING_ERROR;
				break;
		}
		return  ret;
	}

    // An abort file means a bundle was unpacked but not installed; install it now.
    private void checkAndReplaceAbortedVersion() {
        String abortFileName =  mTmpBundleDir + "abort.txt";

        if (mFileUtils.isFileExist(abortFileName))
        {
            // The abort file is deleted before the swap, so it does not end up in the installed
            // bundle; the version it held becomes version.txt.
            String abortVersion = readAndDeleteAbortFile();
            // The old bundle is removed first so that the temporary directory can take its path.
            mFileUtils.removeDir(mBundleDir);
            mFileUtils.rename(mTmpBundleDir, mBundleDir);
            saveVersionFile(abortVersion);
        }
    }

    /**
     * Called from the fetcher callback, which ignores the return value, so failures show up
     * through mLastError and getPSDKLastError.
     */
    private PublishingSDKErrors runConfig()
    {
        PublishingSDKErrors lastError;
        checkAndReplaceAbortedVersion();
        mStartTime = new DateTime().getMillis() /1000;
        mLastError = isReadyToRun();
        if (mLastError != PublishingSDKErrors.PSDK_NO_ERROR)
        {
            lastError = mLastError;
        }
        else {
            // The timer starts before the task is queued, so time spent waiting for the AsyncTask
            // executor counts against the timeout.
            startAbortTimer(mUpdateTimeout);
            RuntimeConfigAsyncTask runtimeConfigAsyncTask = new RuntimeConfigAsyncTask(this);
            runtimeConfigAsyncTask.execute(null, null);
            lastError = PublishingSDKErrors.PSDK_NO_ERROR;
        }
        return lastError;
    }

	/**
	 * Runs on the AsyncTask thread and ends in one of four ways: Error, Done (already up to date
	 * or newly installed), an aborted install left for later, or a pending swap finished. Every
	 * path, including an exception, stops the abort timer in finally.
	 */
	protected void doInBackground()
    {
        String currentVersion = null;
        try {
            mFileUtils.makeDir(mBundleDir);
            // Yields NA when version.txt is absent. NA never equals a numeric server version, so a
            // first run always downloads.
            currentVersion = getLocalVersion();
            if (currentVersion == null)
            {
                logError("doInBackground: failed to read local version");
                mLastError =  PublishingSDKErrors.PSDK_RUNTIME_CONFIG_FAILED_TO_READ_LOCAL_VERSION_ERROR;
                setStatus(RuntimeConfigStatus.Error);
                logEvent("Failed", "0");
                return;
            }

            String serverVersion = null;
            // gldVersion is an integer in the fetched configuration; for example 12 becomes the
            // string 12. The default -1, used when the key is missing, is treated as no version.
            int gldVersion = mConfiguration.getInt("gldVersion", -1);
            if(gldVersion > -1) serverVersion = String.valueOf(gldVersion);
            if (serverVersion == null)
            {
                setStatus(RuntimeConfigStatus.Error);
                mLastError =  PublishingSDKErrors.PSDK_RUNTIME_CONFIG_GLD_CONFIG_FILE_MISSING_KEY_ERROR;
                logError("doInBackground: get server version error: "+mLastError.getDescription() );
                logEvent("Failed", currentVersion);
                return;
            }

			String gldBundleLocation = mConfiguration.getString("gldBundleLocation");
            if (gldBundleLocation == null || gldBundleLocation.isEmpty()) {
                setStatus(RuntimeConfigStatus.Error);
                mLastError = PublishingSDKErrors.PSDK_RUNTIME_CONFIG_GLD_CONFIG_FILE_MISSING_KEY_ERROR;
                logError("doInBackground: get bandle path error: " + mLastError.getDescription());
                logEvent("Failed", currentVersion);
                return;
            }

            // Only string equality counts as up to date. Any other value, older or newer, triggers
            // a download, and 12 differs from 012.
            if (currentVersion.compareTo(serverVersion) == 0) {
                Log.d(TAG, "doInBackground: current gld version is up to date (version:" + currentVersion + ")");
                mCurrentServerVersion = serverVersion;
                setStatus(RuntimeConfigStatus.Done);
                mLastError = PublishingSDKErrors.PSDK_NO_ERROR;
                logEvent("UpToDate", currentVersion);
                return;
            }

            // Usually already consumed by checkAndReplaceAbortedVersion in runConfig; an abort
            // file written since then is read and deleted here.
            String abortVersion = readAndDeleteAbortFile();

            if (abortVersion != null && !abortVersion.isEmpty())
            {
                // A pending unpack of exactly the configured version is swapped in without
                // downloading. If this run has itself been aborted, only an Abort event is logged.
                if (serverVersion.compareTo(abortVersion) == 0)
                {
                    if (mStatus != RuntimeConfigStatus.Aborted) {
                        finalizeInstallation(serverVersion);
                        Log.d(TAG, "doInBackground: finalize the aborted installation of version version:" +serverVersion);
                    }else{
                        mLastError =  PublishingSDKErrors.PSDK_NO_ERROR;
                        logEvent("Abort", serverVersion);
                        Log.d(TAG, "doInBackground: finalize the aborted installation of version version:" +serverVersion + " was aborted");
                    }
                    return;
                }else{
                    // A pending unpack of a different version is discarded before downloading.
                    mFileUtils.removeFile(mTmpBundleDir);
                }
            }


            Log.d(TAG, "doInBackground: local version:"+currentVersion+", server version: "+serverVersion+", need to update from server");
            // Overwriting Aborted with Downloading would make installBundle swap the bundle in as
            // if the timer had never fired.
            if (mStatus != RuntimeConfigStatus.Aborted)
            setStatus(RuntimeConfigStatus.Downloading);

            HttpConnector connector = new HttpConnector();

             // The zip is downloaded into mBundleDir itself, and installBundle finds it there by
             // the last path segment of the location.
             if (connector.startDownload(gldBundleLocation, mBundleDir))
             {
                if (!installBundle(gldBundleLocation, serverVersion))
                {
                    setStatus(RuntimeConfigStatus.Error);
                    mLastError = PublishingSDKErrors.PSDK_RUNTIME_CONFIG_FAILED_TO_UNZIP_BUNDLE_ERROR;
                    logError("doInBackground: get bundle path error: " + mLastError.getDescription());
                    logEvent("Failed", currentVersion);
                }else{
                    mCurrentServerVersion = serverVersion;
                }
            }
            else {
                setStatus(RuntimeConfigStatus.Error);
                mLastError = PublishingSDKErrors.PSDK_RUNTIME_CONFIG_FAILED_TO_DOWNLOAD_BUNDLE_ERROR;
                logError("doInBackground: get bundle path error: " + mLastError.getDescription());
                logEvent("Failed", currentVersion);
            }
        }
        catch(Exception e)
        {
            setStatus(RuntimeConfigStatus.Error);
            mLastError =  PublishingSDKErrors.PSDK_RUNTIME_CONFIG_UKNOWN_ERROR;
            logError("doInBackground: "+mLastError.getDescription() +", exception: "+e.getMessage());
            logEvent("Failed", currentVersion);
            e.printStackTrace();
        }finally {
            stopAbortTimer();
        }
	}

	/**
	 * Notifies the startup delegate on each Done, Aborted or Error, so a run that aborts and then
	 * fails notifies it twice. The call comes before the new status is stored.
	 */
	private void setStatus(RuntimeConfigStatus status)
	{
        if (status == RuntimeConfigStatus.Done || status == RuntimeConfigStatus.Aborted || status == RuntimeConfigStatus.Error) {
            mStartupDelegate.onConfigurationReady();
        }
		// This is the lock that abort holds, so abort's check and set cannot interleave with this
		// store.
		synchronized(this)
		{
			mStatus = status;
		}
	}

    /**
     * Sends two analytics events. Gld Version carries the given version; Run Time Config carries
     * the end state, the seconds since runConfig and, on failure, the error description.
     */
    private void logEvent(final String stat, final String version)
    {
        JSONObject params = new JSONObject();
        try {
            params.put("version",version);
            if (ServiceManager.instance().getAnalytics()!=null)
            ServiceManager.instance().getAnalytics().logEvent(3, "Gld Version", params, false, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        long endTime = new DateTime().getMillis()/1000;
        long secondsToDownload = endTime - mStartTime;
        try {
            params = new JSONObject();
            params.put("end state", stat);
            // Elapsed time is bucketed: a start at 100 and an end at 104 give 4, exactly 10 gives
            // 10, and 11 or more gives 10+.
            if (secondsToDownload > 10) {
                params.put("download seconds", "10+");
            } else {
                params.put("download seconds", Long.toString(secondsToDownload));
            }
            // On success, up-to-date and abort paths mLastError is NO_ERROR when this runs, so
            // only failures carry an error.
            if (mLastError != PublishingSDKErrors.PSDK_NO_ERROR) {
                params.put("error", mLastError.getDescription());
            }

            if (ServiceManager.instance().getAnalytics() != null)
                ServiceManager.instance().getAnalytics().logEvent(3, "Run Time Config", params, false, true);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void saveVersionFile(final String version)
    {
        String fileName =  mBundleDir+ "version.txt";
        mFileUtils.saveStringToFile(fileName,version );
    }

    private void saveAbortFile(final String version)
    {
        String fileName =  mTmpBundleDir+ "abort.txt";
        mFileUtils.saveStringToFile(fileName,version );
    }

    private String readAndDeleteAbortFile()
    {
        String abortFileName =  mTmpBundleDir+ "abort.txt";
        // Returns null when there is no abort file; removeFile is called either way.
        String version = readFromFile(abortFileName);
        mFileUtils.removeFile(abortFileName);
        return version;
    }

    private String readFromFile( String fileName )
    {
        String ret = null;
        if (mFileUtils.isFileExist(fileName))
            ret = mFileUtils.getStringFromFile(fileName);
        return ret;
    }

    private String getLocalVersion()
    {
        // "NA" stands for no installed bundle.
        String version = "NA";
        String fileName = mBundleDir + "version.txt";
        if (mFileUtils.isFileExist(fileName))
            version = mFileUtils.getStringFromFile(fileName);
        return version;
    }

	/**
	 * Protected factory so a subclass can supply another RuntimeConfigServer.
	 */
	protected RuntimeConfigServer createRuntimeConfigServer()
	{
		return new RuntimeConfigServer();
	}

	private String getServerVersion(JSONObject jsonPackage)
	{
		// Returns the gldVersion string of a parsed package, or null when the key is missing.
		String ret = null;
		try {
			ret = jsonPackage.getString("gldVersion");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}

    /**
     * Protected factory, called from the constructor, so a subclass can supply its own file
     * utilities.
     */
    protected PublishingSDKFileUtils createPublishingSDKFileUtils() {
        return new PublishingSDKFileUtils();
    }

    /**
     * Called once per install, with the zip path inside mBundleDir and mTmpBundleDir as the
     * target.
     */
    protected ZipDecompress createZipDecompress(final String zipFile, final String dest) {
        return new ZipDecompress(zipFile, dest);
    }

	/**
	 * Returns true whenever unzip succeeds, even when an abort defers the swap. It returns false
	 * only on unzip failure, after clearing the temporary directory.
	 */
	private boolean installBundle(final String bundleLocation, final String version) {
        if (mStatus != RuntimeConfigStatus.Aborted)
		setStatus(RuntimeConfigStatus.Installing);
		// For a location ending in /data/gld_7.zip, the zip is read from mBundleDir plus
		// gld_7.zip, so the download has to have saved it under that name.
		String packageNameOnDisk = bundleLocation.substring(bundleLocation.lastIndexOf('/') + 1);
		String zipFile = mBundleDir + packageNameOnDisk;
        boolean ret;
        ZipDecompress zipDecompress = createZipDecompress(zipFile, mTmpBundleDir);
        if (zipDecompress.unzip())
        {
            // Cancelling before mStatus is read keeps a timer that has not yet fired from aborting
            // a bundle that is about to be installed. The later stopAbortTimer in finally then
            // finds nothing to cancel.
            stopAbortTimer();
            if(mStatus != RuntimeConfigStatus.Aborted) {
                finalizeInstallation(version);
                Log.d(TAG, "installBundle: installation of version: "+version +" succeed");
            }
            else{
                // Keep the unpacked bundle and finish installing it on a later run.
                saveAbortFile(version);
                // The zip is removed here because mBundleDir, which still holds the old bundle, is
                // not cleared on this path.
                mFileUtils.removeFile(zipFile);
                logEvent("Abort", version);
                Log.d(TAG, "installBundle: abort installation of version: "+version );
            }
            ret = true;
        }
        else
        {
            mFileUtils.removeDir(mTmpBundleDir);
            ret = false;
        }
        return ret;
	}

	private void startAbortTimer(long timeout)
	{
		// The timeout is in seconds: 5 schedules abort after 5000 ms, 0 runs it with no delay, and
		// a negative value sets no timer.
		if (timeout >= 0) {
			mAbortTimer = new Timer();
			mAbortTimer.schedule(new AbortTask(this), timeout * 1000);
		} else {
			mAbortTimer = null;
		}
	}

	private void stopAbortTimer()
	{
		// A second call finds the timer null and does nothing. Cancel does not interrupt an abort
		// that is already running.
		if (mAbortTimer != null) {
			mAbortTimer.cancel();
			mAbortTimer = null;
		}
	}

	private JSONObject parseGldConfigFile()
	{
        JSONObject jsonConfig = null;
		// Reads gld.json from the bundle directory and deletes it whether or not it parses.
		// Returns null for empty text or invalid JSON.
		String gldConfigFile =  mBundleDir + "gld.json";

		String text = mFileUtils.getStringFromFile(gldConfigFile);
		mFileUtils.removeFile(gldConfigFile);
		if (text != null && !text.isEmpty()) {
			try {
				jsonConfig = new JSONObject(text);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
        return jsonConfig;
	}


    private String readBundleLocation(JSONObject jsonData, String key) {
        // Returns the gldBundleLocation string of jsonData, or null when that key is missing.
        String ret = null;
        try {
            ret = jsonData.getString("gldBundleLocation");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }

    private void finalizeInstallation(final String version)
    {
        // version.txt is written after the rename so that it lands in the new bundle; written
        // before, it would be deleted along with the old directory.
        mFileUtils.removeDir(mBundleDir);
        mFileUtils.rename(mTmpBundleDir, mBundleDir);
        saveVersionFile(version);
        setStatus(RuntimeConfigStatus.Done);
        mLastError = PublishingSDKErrors.PSDK_NO_ERROR;
        logEvent("Success", version);
    }

	protected synchronized void abort() {
        // Once a run has finished, a late timer must not overwrite the result. From any other
        // state, including Initialized, the status becomes Aborted and the delegate is notified.
        // It holds the lock that setStatus takes, so an install's Done is seen here or set after.
        if (mStatus != RuntimeConfigStatus.Done && mStatus != RuntimeConfigStatus.Error)
		setStatus(RuntimeConfigStatus.Aborted);
	}

    private void logError(final String log)
    {
        // Errors go to logcat and to the SDK logger at level 1; logWarning uses level 2.
        Log.e(TAG,log);
        ServiceManager.instance().getLogger().log("RunTimeConfig",log, 1);
    }

    private void logWarning(final String log)
    {
        Log.e(TAG,log);
        ServiceManager.instance().getLogger().log("RunTimeConfig",log, 2);
    }

    @Override
    public String getGldVersion() {
        return mCurrentServerVersion;
    }

}
