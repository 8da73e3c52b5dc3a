/*
 * Parses one promotion ad unit from its JSON description, keeps its impression and click counters
 * in per-unit SharedPreferences, and picks and downloads one of its creative sets. fromJson must
 * run first: it fills the fields, loads the stored counters and builds the creative sets, which
 * every later call reads. startDownload draws creative sets through lotteryCreativeSet until one
 * downloads or none are left, and marks that one selected. shouldShow and isExpired compare the
 * counters with the configured caps, and toJson writes the current state back into the unit's own
 * JSON copy.
 */
package com.privotec.publishingsdk.monetization.promotionpage;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.util.Pair;

import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.PSDKEnums;
import com.privotec.publishingsdk.core.utils.PublishingSDKFileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdUnit {

	protected static final String TAG = AdUnit.class.getSimpleName();


	protected PublishingSDKAppInfo mAppInfo = null;

	protected JSONObject mJson;

	protected String mAdUnitId;
	protected String mType;
	protected String mBundleId;
	protected String mUrl;

	protected boolean mShowEvenIfInstalled;
	protected boolean mShowOnPurchasedApp;
	protected boolean mInstalled;

	protected int mPriority;
	/**
	 * Impression thresholds that decide which creative-set priority is active; empty means
	 * priority 1 is always used.
	 */
	protected int[] mPrioritySwitch;
	/**
	 * Loaded from and written to SharedPreferences, so the counters survive restarts; they are
	 * also the input for the priority switch.
	 */
	protected int mTotalImpressions;
	protected int mMaxImpressions;
	protected int mTotalClicks;
	protected int mMaxClicks;
	protected int mMinSDK;

	protected boolean mSelected;


	/**
	 * Only creative sets that parsed successfully; iteration order is that of a HashSet, so it is
	 * not the JSON order.
	 */
	protected Set<CreativeSet> mCreativeSet;
	protected PublishingSDKFileUtils mFileUtils;

	public static final String AD_UNIT_ID = "adUnitId";
	public static final String AD_UNIT_TYPE = "type";
	public static final String AD_UNIT_BUNDLE_ID = "bundleId";
	public static final String AD_UNIT_URL = "url";

	public static final String AD_UNIT_SHOW_EVEN_IF_INSTALLED = "showEvenIfInstalled";
	public static final String AD_UNIT_SHOW_ON_PURCHASED_AD = "showOnPurchasedApp";

	public static final String AD_UNIT_PRIORITY = "priority";
	public static final String AD_UNIT_PRIORITY_SWITCH = "switchPriorities";
	public static final String AD_UNIT_MAX_IMPRESSIONS = "maxImpressions";
	public static final String AD_UNIT_MAX_CLICKS = "maxClicks";
	public static final String AD_UNIT_MIN_OS = "minOS";
	public static final String AD_UNIT_SELECTED = "selected";
	public static final String AD_UNIT_VERSION = "version";
	public static final String AD_UNIT_INSTALLED = "installed";

	public static final String AD_UNIT_CREATIVE_SETS = "creativeSets";

	public static final String AD_UNIT_DATA_KEY = "adUnitGatheredData";
	public static final String AD_UNIT_DATA_IMPRESSIONS = "impressions";
	public static final String AD_UNIT_DATA_CLICKS = "clicks";

	protected AdUnit () {

	}

	public AdUnit (PublishingSDKAppInfo appInfo) {
		mAppInfo = appInfo;
		mCreativeSet = new HashSet<>();
		mFileUtils = new PublishingSDKFileUtils();
	}

	/**
	 * Subclasses can override this hook. The defaults are showEvenIfInstalled false and
	 * showOnPurchasedApp true, and the unit is rejected only when both bundleId and url are
	 * missing or empty.
	 */
	protected boolean selectiveConfigure(ConfigurationFetcherHelper jsonHelper) {
		mShowEvenIfInstalled = jsonHelper.getBool(AD_UNIT_SHOW_EVEN_IF_INSTALLED, false);
		mShowOnPurchasedApp  = jsonHelper.getBool(AD_UNIT_SHOW_ON_PURCHASED_AD, true);
		mBundleId = jsonHelper.getString(AD_UNIT_BUNDLE_ID);
		mUrl = jsonHelper.getString(AD_UNIT_URL);
		if ((mBundleId == null || mBundleId.isEmpty()) && (mUrl == null || mUrl.isEmpty())) {
			Log.e(TAG, "content.json do not contain the mandatory key: " + AD_UNIT_BUNDLE_ID + " or " + AD_UNIT_URL);
			return false;
		}
		return true;
	}

	public boolean fromJson(JSONObject json) {
		try {
			mCreativeSet.clear();
			// Works on a copy made through toString, so the puts in toJson change this object and
			// never the caller's JSON.
			mJson = new JSONObject(json.toString());
			ConfigurationFetcherHelper jsonHelper = new ConfigurationFetcherHelper(mJson, null);

			mAdUnitId = jsonHelper.getString(AD_UNIT_ID);
			if (mAdUnitId == null || mAdUnitId.isEmpty()) {
				Log.e(TAG, "content.json do not contain the mandatory key: " + AD_UNIT_ID);
				return false;
			}
			if (!isInsideAdUnitsDir(mAdUnitId)) {
				Log.e(TAG, "adUnitId - " + mAdUnitId + " does not resolve to a folder inside the ad units folder.");
				return false;
			}

			// Must follow the adUnitId check, because the preferences file name is built from the
			// id.
			retrieveAdUnitData();

			mType = jsonHelper.getString(AD_UNIT_TYPE);
			if (mType == null || mType.isEmpty()) {
				Log.e(TAG, "content.json do not contain the mandatory key: " + AD_UNIT_TYPE);
				return false;
			}


			mPriority = jsonHelper.getInt(AD_UNIT_PRIORITY, 1);
			mMinSDK = jsonHelper.getInt(AD_UNIT_MIN_OS, 15);
			mMaxImpressions = jsonHelper.getInt(AD_UNIT_MAX_IMPRESSIONS, 1000);
			mMaxClicks = jsonHelper.getInt(AD_UNIT_MAX_CLICKS, 1000);
			if (!selectiveConfigure(jsonHelper)) {
				return false;
			}
			JSONArray prioritySwitchArr = jsonHelper.getJSONArray(AD_UNIT_PRIORITY_SWITCH);
			if (prioritySwitchArr != null) {
				mPrioritySwitch = new int[prioritySwitchArr.length()];
				for (int i = 0; i < prioritySwitchArr.length(); i++) {
					try {
						mPrioritySwitch[i] = prioritySwitchArr.getInt(i);
					} catch (JSONException e) {
						Log.e(TAG, "failed to parse prioritySwitch object for adUnit - " + mAdUnitId + ". will always be on priority 1.");
						mPrioritySwitch = new int[0];
						break;
					}
				}
			}
			else {
				mPrioritySwitch = new int[0];
			}

			JSONArray arr = jsonHelper.getJSONArray(AD_UNIT_CREATIVE_SETS);
			if (arr == null || arr.length() == 0) {
				Log.w(TAG, "adUnit with id - " + mAdUnitId + " did not contain any creative sets.");
				return false;
			} else {
				// The md5 text lists hashes of zip links already unpacked into this unit's folder;
				// each creative set uses it to mark itself as present on disk.
				String md5 = mFileUtils.getStringFromFile(mAppInfo.getCacheDir() + "/ttpsdk/promoPage/adUnits/" + mAdUnitId + "/md5.txt");
				for (int i = 0; i < arr.length(); i++) {
					CreativeSet cs = createCreativeSet();
					// Creative sets that fail to parse are dropped silently, so this can finish
					// with an empty set and still return true.
					if (cs.fromJson(arr.getJSONObject(i), md5)) {
						mCreativeSet.add(cs);
					}
				}
				updateInstalledStatus();
			}

			return true;
		} catch (JSONException e) {
			Log.e(TAG, "faild to read AdUnit from json object, exception: " + e.getMessage());
		}
		return false;
	}

	/**
	 * Compares canonical paths, so an id such as "../x" resolves outside the base and is rejected.
	 * An id that resolves to the base itself (".") also fails, because a trailing separator is
	 * required.
	 */
	private boolean isInsideAdUnitsDir(String adUnitId) {
		try {
			File base = new File(mAppInfo.getCacheDir() + "/ttpsdk/promoPage/adUnits").getCanonicalFile();
			File dir = new File(base, adUnitId).getCanonicalFile();
			return dir.getPath().startsWith(base.getPath() + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	public void updateInstalledStatus() {
		if (mBundleId != null && ServiceManager.instance().getUserData().isLocalApp(mBundleId)) {
			mInstalled = true;
		}
		else {
			mInstalled = false;
		}
	}

	/**
	 * Mutates and returns mJson itself; creative sets whose toJson returns null are left out of
	 * the array.
	 */
	public JSONObject toJson() {

		try {
			mJson.put(AD_UNIT_ID, mAdUnitId);
			mJson.put(AD_UNIT_TYPE, mType);
			mJson.put(AD_UNIT_BUNDLE_ID, mBundleId != null ? mBundleId : JSONObject.NULL);
			mJson.put(AD_UNIT_URL, mUrl != null ? mUrl : JSONObject.NULL);
			mJson.put(AD_UNIT_PRIORITY, mPriority);
			mJson.put(AD_UNIT_MIN_OS, mMinSDK);
			mJson.put(AD_UNIT_MAX_IMPRESSIONS, mMaxImpressions);
			mJson.put(AD_UNIT_MAX_CLICKS, mMaxClicks);
			mJson.put(AD_UNIT_SELECTED, mSelected);
			mJson.put(AD_UNIT_SHOW_EVEN_IF_INSTALLED, mShowEvenIfInstalled);
			mJson.put(AD_UNIT_SHOW_ON_PURCHASED_AD, mShowOnPurchasedApp);
			mJson.put(AD_UNIT_INSTALLED, mInstalled);
			JSONArray creativeSets = new JSONArray();
			for (CreativeSet cs : mCreativeSet) {
				JSONObject csJson = cs.toJson();
				if (csJson != null) {
					creativeSets.put(csJson);
				}
			}
			mJson.put(AD_UNIT_CREATIVE_SETS, creativeSets);
			return mJson;
		} catch (JSONException e) {
			Log.e(TAG, "faild to read AdUnit from json object, exception: " + e.getMessage());
		}
		return null;
	}

	public String getType() { return mType; }

	public int getPriority() { return mPriority; }

	/**
	 * Clears every selection first, then draws from a copy of the set, so failed candidates can be
	 * removed without touching mCreativeSet. The loop ends on the first SUCCEEDED or
	 * ALREADY_EXISTS, or returns FAILED once the lottery yields null (no candidates left, or none
	 * with a share at the active priority).
	 */
	public PSDKEnums.DownloadStatus startDownload(String location) {

		if (mMinSDK <= Build.VERSION.SDK_INT) {
			for (CreativeSet cs : mCreativeSet) {
				cs.setSelected(false);
			}
			Set<CreativeSet> creativeSets = new HashSet<>(mCreativeSet);
			while (true) {
				CreativeSet cs = lotteryCreativeSet(creativeSets);
				if (cs != null) {
					PSDKEnums.DownloadStatus adUnitStatus = cs.startDownload(mAdUnitId);
					if (adUnitStatus == PSDKEnums.DownloadStatus.SUCCEEDED || adUnitStatus == PSDKEnums.DownloadStatus.ALREADY_EXISTS) {
						cs.setSelected(true);
						return adUnitStatus;
					} else {
						creativeSets.remove(cs);
					}
				} else {
					return PSDKEnums.DownloadStatus.FAILED;
				}
			}
		}
		else {
			Log.e(TAG, "Do not download, the device sdk is " + Build.VERSION.SDK_INT + ", but the minimum required sdk is " + mMinSDK);
			return PSDKEnums.DownloadStatus.FAILED;
		}
	}

	protected CreativeSet lotteryCreativeSet(Set<CreativeSet> creativeSets) {
		if (creativeSets.isEmpty()) {
			return null;
		}
		else if (creativeSets.size() == 1) {  //if there is just one, return it
			return creativeSets.iterator().next();
		}

		// The priority is 1 plus the number of thresholds whose running sum stays at or below the
		// impression count. With switch [100, 50] and 120 impressions, the sum 100 does not exceed
		// 120, so i becomes 1; the sum 150 does, so the priority is 2. With 0 impressions the
		// priority is 1, and with 200 it is 3.
		int priority = 1;
		if (mPrioritySwitch.length > 0 ) {

			int i = 0;
			int sum = 0;
			while (i < mPrioritySwitch.length) {
				sum = sum + mPrioritySwitch[i];
				if (sum > mTotalImpressions) {
					break;
				}
				i=i+1;
			}
			priority = priority + i;
		}

		float sum = 0;
		List<Pair<CreativeSet,Integer>> css = new ArrayList<Pair<CreativeSet,Integer>>();
		for (CreativeSet cs : creativeSets) {
			sum = sum + cs.getPercentage(priority);
		}
		if (sum == 0) {  //none of the creative sets supported this priority.
			Log.e(TAG, "there are no creative sets for cs priority " + priority + "will not show.");
			return null;
		}
		// Each share is normalised to a rounded percent. For raw shares 30 and 10 (sum 40), the
		// results are (int)(75 + 0.5) = 75 and (int)(25 + 0.5) = 25.
		for (CreativeSet cs : creativeSets) {
			if (cs.getPercentage(priority) > 0) { //ignore unsupported priority creative sets
				css.add(new Pair<CreativeSet, Integer>(cs, (int) (cs.getPercentage(priority) / sum * 100 + 0.5)));
			}
		}

		if (css.size() == 0) {  //no creative set has a positive percentage for this priority
			return null;
		}
		if (css.size() == 1) {
			return css.get(0).first;
		}
		else {
			Random r = new Random();
			// The draw is uniform over 1 to 100 and falls into the first entry whose running total
			// reaches it. With 75/25, draws 1 to 75 pick the first entry and 76 to 100 the second.
			int random = r.nextInt(100) + 1;
			int aggregatedPercentage = 0;
			for ( Pair<CreativeSet,Integer> cs : css ) {
				aggregatedPercentage = aggregatedPercentage + cs.second;
				if (aggregatedPercentage >= random) {
					return cs.first;
				}
			}

			//if for some reason did not choose anything in the loop, return the last
			return css.get(css.size() - 1).first;
		}
	}

	public boolean isExpired() {
		// Both caps use >=, so with maxImpressions 1000 the unit expires on the thousandth
		// impression.
		return mTotalClicks >= mMaxClicks || mTotalImpressions >= mMaxImpressions;
	}

	public boolean promotesCurrentApp() {
		return mBundleId != null && mBundleId.equals(mAppInfo.getAppId());
	}

	/**
	 * Requires that the unit is not expired, that it is not installed unless showEvenIfInstalled
	 * is set, and that it does not promote the host app itself.
	 */
	public boolean shouldShow() {
		return !isExpired() &&
			   (!mInstalled || mShowEvenIfInstalled ) &&
			   (mBundleId == null || !mBundleId.equals(mAppInfo.getAppId())); //prevent the app from calling himself
	}

	public String getAdUnitId() { return mAdUnitId; }

	public void setSelected(boolean selected) { mSelected = selected; }

	public boolean getSelected() { return mSelected; }

	public void incrementTotalClicks() {
		logClick();
	}

	public void incrementTotalImpressions() { logImpression(); }

	/**
	 * The counters default to 0 when nothing has been stored for this id yet.
	 */
	public void retrieveAdUnitData() {
		SharedPreferences prefs = mAppInfo.getActivity().getSharedPreferences(AD_UNIT_DATA_KEY + mAdUnitId, Context.MODE_PRIVATE);
		if (prefs != null) {
			mTotalImpressions = prefs.getInt(AD_UNIT_DATA_IMPRESSIONS, 0);
			mTotalClicks = prefs.getInt(AD_UNIT_DATA_CLICKS, 0);
		}
	}

	protected void logImpression() {
		mTotalImpressions += 1;
		Log.v(TAG, "AdUnitId - " + mAdUnitId + " -- Logged impression. Total impressions - " + mTotalImpressions + ", Max impressions - " + mMaxImpressions );
		logToPersistentData(AD_UNIT_DATA_IMPRESSIONS, mTotalImpressions);
	}

	protected void logClick() {
		mTotalClicks += 1;
		Log.v(TAG, "AdUnitId - " + mAdUnitId + " -- Logged click. Total clicks - " + mTotalClicks + ", Max clicks - " + mMaxClicks );
		logToPersistentData(AD_UNIT_DATA_CLICKS, mTotalClicks);
	}

	/**
	 * apply() updates the in-memory preferences at once and writes to disk in the background, so
	 * the caller does not block.
	 */
	protected void logToPersistentData(String key, int val) {
		SharedPreferences prefs = mAppInfo.getActivity().getSharedPreferences(AD_UNIT_DATA_KEY + mAdUnitId, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(key,val);
		editor.apply();
	}

	public boolean verifyOnDisk() {   //checks only the first creative set marked as existing on disk
		for (CreativeSet cs : mCreativeSet) {
			if (cs.existsOnDisk()) {
				return cs.verifyOnDisk(mAdUnitId);
			}
		}
		// Also reached when no creative set is marked as present on disk.
		return false;
	}

	@Override
	public String toString() {
		return mAdUnitId + ", selected - " + mSelected + ", type - " + mType;
	}

	protected CreativeSet createCreativeSet() {
		return new CreativeSet(mAppInfo);
	}

	public boolean isValid() {
		return true;
	}

	public Pair<String, String> getAdUnitSkinQueryInfo(){
		return null;
	}

	/**
	 * Only the selected creative set counts, and startDownload is what sets the selection.
	 */
	public Boolean isVideo(){
		for (CreativeSet cs : mCreativeSet) {
			if (cs.getSelected() && cs.isVideo()){
				return true;
			}
		}
		return false;
	}
}
