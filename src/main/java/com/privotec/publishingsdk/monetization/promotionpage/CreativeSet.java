/*
 * Holds one creative variant of an ad unit: the link to its resources zip, the file names it
 * needs, and its percentage weight at each priority. fromJson parses it and, from the unit's md5
 * list, learns whether it has already been unpacked. startDownload fetches and unpacks the zip
 * into the unit's cache folder and appends the link's hash to that list. verifyOnDisk checks that
 * the expected files are present and clears the on-disk flag when they are not, so the next
 * download fetches the zip again.
 */
package com.privotec.publishingsdk.monetization.promotionpage;

import android.util.Log;

import com.privotec.publishingsdk.core.HttpConnector;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.PSDKEnums;
import com.privotec.publishingsdk.core.utils.PublishingSDKFileUtils;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.core.utils.ZipDecompress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CreativeSet {

	protected static final String TAG = CreativeSet.class.getSimpleName();


	protected PublishingSDKAppInfo mAppInfo;

	protected JSONObject mJson;

	protected String mCompressedZipLink;
	protected List<String> mResources;

	/**
	 * Maps a priority number to this set's raw weight at that priority; a priority with no entry
	 * has weight 0.
	 */
	protected Map<Integer,Integer> mPriorities;
	protected boolean mExistsOnDisk;
	protected boolean mSelected;

	protected String mMediaType;

	protected PublishingSDKFileUtils mFileUtils;

	public static final String CREATIVE_SET_COMPRESSED_RESOURCES = "compressedResources";
	public static final String CREATIVE_SET_RESOURCES = "resources";
	public static final String CREATIVE_SET_PRIORITIES = "priorities";
	public static final String CREATIVE_SET_AB_TESTING = "abTestingPercentage";
	public static final String CREATIVE_SET_SELECTED = "selected";
	public static final String CREATIVE_SET_EXISTS_ON_DISK = "existsOnDisk";
	public static final String CREATIVE_SET_MEDIA_TYPE = "mediaType";
	public static final String CREATIVE_SET_VIDEO_PROMOTION = "videoType";



	protected CreativeSet() {

	}

	public CreativeSet(PublishingSDKAppInfo appInfo) {
		mAppInfo = appInfo;
		mResources = new ArrayList<>();
		mFileUtils = new PublishingSDKFileUtils();
		mSelected = false;
		mPriorities = new HashMap<>();
	}

	/**
	 * Stores the given object without copying it, so toJson later writes into that same object,
	 * which in AdUnit is part of the unit's own JSON copy. A priority key that is not numeric, or
	 * a value that is not an int, rejects the whole set.
	 */
	public boolean fromJson(JSONObject json, String md5) {
		try {
			mResources.clear();
			mPriorities.clear();
			mJson = json;
			ConfigurationFetcherHelper jsonHelper = new ConfigurationFetcherHelper(mJson, null);

			mCompressedZipLink = jsonHelper.getString(CREATIVE_SET_COMPRESSED_RESOURCES);
			if (mCompressedZipLink == null) {
				Log.e(TAG, "creative set does not contain a link to resources zip. will ignore it.");
				return false;
			}

			JSONObject priorities = jsonHelper.getJSONObject(CREATIVE_SET_PRIORITIES);
			if (priorities == null) {
				Log.e(TAG, "could not parse priorities object in creative set json. will not display this creative set.");
				return false;
			}

			Iterator<String> it = priorities.keys();
			while (it.hasNext()) {
				try {
					String key = it.next();
					int val = priorities.getInt(key);
					mPriorities.put(Integer.valueOf(key), val);
				} catch (JSONException e) {
					Log.e(TAG, "could not parse priorities object in creative set json. will not display this creative set. Exception - " + e.getMessage());
					return false;
				} catch (NumberFormatException e) {
					Log.e(TAG, "could not parse priorities object in creative set json. will not display this creative set. Exception - " + e.getMessage());
					return false;
				}
			}

			mExistsOnDisk = jsonHelper.getBool(CREATIVE_SET_EXISTS_ON_DISK, false);

			mMediaType = jsonHelper.getString(CREATIVE_SET_MEDIA_TYPE);

			// getJSONObject throws when "resources" is missing, and the catch below then rejects
			// the set.
			JSONObject resourcesJson = mJson.getJSONObject(CREATIVE_SET_RESOURCES);
			if (resourcesJson != null) {
				Iterator<String> itr = resourcesJson.keys();
				while (itr.hasNext()) {
					String key = itr.next();
					// Skips the "crc32" entry and keeps every other non-empty value as a resource
					// path.
					if (!key.equals("crc32")) { // not a resource path
						String resourcePath = resourcesJson.getString(key);
						if (resourcePath != null && !resourcePath.isEmpty()) {
							mResources.add(resourcePath);
						}
					}
				}
			}

			if (mResources.size() == 0) {
				Log.e(TAG, "creative set does not contain any resources. will not download.");
				return false;
			}
		} catch (JSONException e) {
			Log.e(TAG, "failed to read CreativeSet from json object, exception: " + e.getMessage());
			return false;
		}

		if (md5 != null) { //must be handled in the end to know that mCompressedZipLink already got a value
			// A substring match against the comma-separated hash list written by startDownload.
			if (md5.contains(Utils.md5(mCompressedZipLink)))
				mExistsOnDisk = true;
		}
	return true;
	}

	public JSONObject toJson() {
		Log.e(TAG, "robin: toJson mSelected: " + mSelected + " mExistsOnDisk: " + mExistsOnDisk + " this: " + this );
		try {
			mJson.put(CREATIVE_SET_SELECTED, mSelected);
			mJson.put(CREATIVE_SET_EXISTS_ON_DISK, mExistsOnDisk);
			return mJson;
		} catch (JSONException e) {
			Log.e(TAG, "failed to build json object, exception: " + e.getMessage());
		}
		return null;
	}

	/**
	 * Returns ALREADY_EXISTS without network access when the set is flagged as present. Otherwise
	 * it downloads the zip into the unit folder, unpacks it and deletes the archive, whether
	 * unpacking succeeded or not, before recording the hash.
	 */
	public PSDKEnums.DownloadStatus startDownload(String adUnitName) {
		Log.e(TAG, "robin: startDownload adUnitName: " + adUnitName + " mExistsOnDisk: " + mExistsOnDisk + " this:" + this );
		if (mExistsOnDisk) {
			return PSDKEnums.DownloadStatus.ALREADY_EXISTS;
		}
		String csDir = mAppInfo.getCacheDir() + "/ttpsdk/promoPage/adUnits/" + adUnitName;
		mFileUtils.makeDir(csDir);

		HttpConnector connector = createHttpConnector();

		if (mCompressedZipLink != null) {
			String compressedResourcesWithoutQuery = mCompressedZipLink;
			if (compressedResourcesWithoutQuery.contains("?")) {
				// The query string is cut off so the local name is the last path segment:
				// "a/b/pack.zip?v=2" becomes "pack.zip" in csDir.
				compressedResourcesWithoutQuery = compressedResourcesWithoutQuery.substring(0, mCompressedZipLink.indexOf('?'));
			}

			if (!connector.startDownload(mCompressedZipLink, csDir)) {
				Log.e(TAG, "failed to download zip file for adUnit - " + adUnitName);
				Log.e(TAG, "robin: startDownload 1 adUnitName: " + adUnitName + " mExistsOnDisk: " + mExistsOnDisk );
				return PSDKEnums.DownloadStatus.FAILED;
			}

			String zipFile = csDir + "/" + compressedResourcesWithoutQuery.substring(compressedResourcesWithoutQuery.lastIndexOf('/') + 1);

			ZipDecompress zip = createZipDecompress(zipFile, csDir);
			if (!zip.unzip()) {
				Log.e(TAG, "failed to create resources for adUnit - " + adUnitName + " - from zip file.");
				mFileUtils.removeFile(zipFile);
				Log.e(TAG, "robin: startDownload 2 adUnitName: " + adUnitName + " mExistsOnDisk: " + mExistsOnDisk );
				return PSDKEnums.DownloadStatus.FAILED;
			}

			mFileUtils.removeFile(zipFile);

			String md5Path = csDir + "/md5.txt";
			String currentMd5Text = null;
			if (mFileUtils.isFileExist(md5Path)) {
				currentMd5Text = mFileUtils.getStringFromFile(md5Path);
			}
			// Appends to the comma-separated list so the hashes of other sets of the same unit are
			// kept; on the next load AdUnit passes this list to fromJson.
			if (currentMd5Text != null && !currentMd5Text.isEmpty())
				mFileUtils.saveStringToFile(md5Path, currentMd5Text + "," + Utils.md5(mCompressedZipLink));
			else
				mFileUtils.saveStringToFile(md5Path, Utils.md5(mCompressedZipLink));

			mExistsOnDisk = true;

			Log.e(TAG, "robin: startDownload 4 adUnitName: " + adUnitName + " mExistsOnDisk: " + mExistsOnDisk );
			return PSDKEnums.DownloadStatus.SUCCEEDED;
		} else {
			Log.e(TAG, "internal error - got to download process although there is no link to resources zip. adUnitId - " + adUnitName);
		}
		Log.e(TAG, "robin: startDownload 3 adUnitName: " + adUnitName + " mExistsOnDisk: " + mExistsOnDisk );
		return PSDKEnums.DownloadStatus.FAILED;
	}

	public boolean existsOnDisk() {
		return mExistsOnDisk;
	}

	/**
	 * Looks for each resource by file name only, in the flat unit folder: "img/bg.png" is expected
	 * as csDir/bg.png. A missing file, or no resources at all, clears mExistsOnDisk.
	 */
	public boolean verifyOnDisk(String adUnitName) {
		if (!mResources.isEmpty()) {
			String csDir = mAppInfo.getCacheDir() + "/ttpsdk/promoPage/adUnits/" + adUnitName;
			for (String resource : mResources) {
				String resourceFile = csDir + "/" + resource.substring(resource.lastIndexOf('/') + 1);
				Log.e(TAG, "robin: verifyOnDisk 1.5 adUnitName: " + adUnitName + " str: " + resourceFile );
				if (!mFileUtils.isFileExist(resourceFile)) {
					Log.e(TAG, "robin: verifyOnDisk 2 adUnitName: " + adUnitName + " mExistsOnDisk: false str: " + resourceFile);
					mExistsOnDisk = false;
					return false;
				}
			}
		} else {
			Log.e(TAG, "robin: verifyOnDisk adUnitName: " + adUnitName + " mExistsOnDisk: false ");
			mExistsOnDisk = false;
			return false;
		}

		return true;
	}

	public void setSelected(boolean selected) { mSelected = selected; }

	public boolean getSelected() { return mSelected; }

	/**
	 * A return of 0 tells lotteryCreativeSet that this set has no weight at the given priority.
	 */
	public int getPercentage(int priority) {
		return mPriorities.keySet().contains(priority) ? mPriorities.get(priority) : 0;
	}

	public Boolean isVideo(){
		return mMediaType != null && mMediaType.equals(CREATIVE_SET_VIDEO_PROMOTION);
	}

	/**
	 * Protected factories, so subclasses can supply their own connector and unzipper.
	 */
	protected HttpConnector createHttpConnector() {
		return new HttpConnector();
	}

	protected ZipDecompress createZipDecompress(String zipFile, String location) {
		return new ZipDecompress(zipFile, location);
	}
}
