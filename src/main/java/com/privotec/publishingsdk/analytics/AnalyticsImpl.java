/*
 * Routes analytics calls from the SDK to pluggable agents that are loaded by class name through
 * reflection, and collects them in a set that every public method searches by exact class name.
 * Callers choose agents with a bit mask: bit 4 selects the PSDK_CLS_NAME_DELTA_DNA agent and bit 2
 * selects the PSDK_CLS_NAME_TT_ANALYTICS agent. The constructor builds a StorageManager and hands
 * it to each agent, then registers it with the lifecycle manager. If the install-referrer file is
 * cached, the constructor reports it once. Purchase reports also go to the attribution services
 * held by ServiceManager.
 */
package com.privotec.publishingsdk.analytics;

import android.util.Log;

import com.privotec.publishingsdk.core.Analytics;
import com.privotec.publishingsdk.core.AnalyticsExt;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.Language;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.PublishingSDKFileUtils;
import com.privotec.publishingsdk.services.AnalyticsDelegate;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsImpl implements Analytics, AnalyticsExt, Language {
	public final static String TAG = AnalyticsImpl.class.getSimpleName();	
	public final static String PSDK_CLS_NAME_DELTA_DNA = "com.privotec.publishingsdk.analyticsagents.deltadnaanalytics.DeltaDNAAgent";
	public final static String PSDK_CLS_NAME_TT_ANALYTICS = "com.privotec.publishingsdk.analyticsagents.ttanalytics.TTAnalyticsAgent";	
	/**
	 * Holds only the agents that were built without error, so any agent whose class is absent at
	 * runtime is silently skipped by every later lookup.
	 */
	protected Set<AnalyticsAgent> mAgents;
	protected PublishingSDKAppInfo mAppInfo; 
	protected StorageManager mStorageManager;
	protected AppLifeCycleMgr mAppLifeCycleMgr;
	protected AnalyticsDelegate mDelegate;
	/**
	 * Goes into purchase events as "NA" while null.
	 */
	protected String mGeoCode;
	protected String mPsdkLanguage; // save language through setLanguage API
	
	/**
	 * Leaves every field null, so a subclass must set mAgents and the other fields before any
	 * method here is called.
	 */
	protected AnalyticsImpl() {
		
	}
	
	public AnalyticsImpl(PublishingSDKAppInfo publishingSDKAppInfo, Map<String, Object> configurationData, AnalyticsDelegate delegate, AppLifeCycleMgr appLifeCycleMgr) {
		this.mAppInfo = publishingSDKAppInfo;
		this.mAppLifeCycleMgr = appLifeCycleMgr;
		this.mDelegate = delegate;
		// create all necessary services - 
		this.mStorageManager = new StorageManager(this.mAppInfo);
		this.mAgents = new HashSet<AnalyticsAgent>();
		// create all external analytical agents...
		this.createAgent(PSDK_CLS_NAME_DELTA_DNA, configurationData);
		this.createAgent(PSDK_CLS_NAME_TT_ANALYTICS, configurationData);
		this.mAppLifeCycleMgr.register(mStorageManager);
		// check ir availability if available we want to report
		// ApplicationInstalled
		
		// 1. check ir.json exists
		PublishingSDKFileUtils fileUtils = new PublishingSDKFileUtils();
		// On a later start this file is reported again if it was left behind by an earlier parse
		// failure.
		String irPath = mAppInfo.getCacheDir() + "/ttpsdk/" + "ir.json";
		if(fileUtils.isFileExist(irPath)){
			String irParams = fileUtils.getStringFromFile(irPath);
			// An empty or unreadable file is left in place and nothing is logged.
			if(irParams !=null && !irParams.isEmpty()){
				try {					
					JSONObject irObject = new JSONObject(irParams);
					// Target 2 sends this event to the PSDK_CLS_NAME_TT_ANALYTICS agent only. The
					// file is deleted only after a successful parse, so a malformed file is
					// retried on every construction.
					this.logEvent(2L, "ApplicationInstalled", irObject, false, true);
					fileUtils.removeFile(irPath);
				} catch (JSONException e) {
					Log.e(TAG, "failed to parse json in - " + irPath + ". exception - " + irParams);
				}
			}
		}
		
		Log.d(TAG, "PSDK FULL VERSION 4.20.1.932.1");
	}
	
	/**
	 * Builds an agent through its public constructor taking (PublishingSDKAppInfo, Map,
	 * StorageManager, AppLifeCycleMgr, AnalyticsDelegate). Any failure, including one thrown
	 * inside that constructor, is logged and leaves the set unchanged.
	 */
	public void createAgent(String className, Map<String, Object> configurationData) {
		
		AnalyticsAgent agent = null;
		
		try {
			Class<?> agentClass = Class.forName(className);
			Constructor<?> ctor = agentClass.getConstructor(PublishingSDKAppInfo.class, Map.class, StorageManager.class, AppLifeCycleMgr.class, AnalyticsDelegate.class);
			agent = (AnalyticsAgent)ctor.newInstance(this.mAppInfo, configurationData, this.mStorageManager, this.mAppLifeCycleMgr, this.mDelegate);
		} catch (ClassNotFoundException e) {
			Log.e(TAG, String.format("failed to create class %s. Exception - %s", className, e.getMessage()));
		} catch (NoSuchMethodException e) {
			Log.e(TAG, String.format("failed to create class %s. Exception - %s", className, e.getMessage()));
		} catch (InstantiationException e) {
			Log.e(TAG, String.format("failed to create class %s. Exception - %s", className, e.getMessage()));
		} catch (IllegalAccessException e) {
			Log.e(TAG, String.format("failed to create class %s. Exception - %s", className, e.getMessage()));
		} catch (IllegalArgumentException e) {
			Log.e(TAG, String.format("failed to create class %s. Exception - %s", className, e.getMessage()));
		} catch (InvocationTargetException e) {
			Log.e(TAG, String.format("failed to create class %s. Exception - %s", className, e.getMessage()));
		} catch (Exception e) {
			Log.e(TAG, String.format("failed to create class %s. Exception - %s", className, e.getMessage()));
		}
		
		if (agent != null) {
			synchronized (this) {
				this.mAgents.add(agent);
			}
		}
	}
	
	@Override
	public void logEvent(long target, String eventName, JSONObject params, boolean timeEvent) {
			
		logEvent(target, eventName, params, timeEvent, false);
	}
	
	@Override
	public void logEvent(long target, String eventName, JSONObject params, boolean timeEvent, boolean internal) {
		try {
			if((target & 4L) == 4L) {
				AnalyticsAgent agent = this.getAgent(PSDK_CLS_NAME_DELTA_DNA);
				if (agent != null) {
					// each agent gets its own copy of the params
					if (params == null) {
						params = new JSONObject();
					}
					
					// Re-parsing the serialized text gives this agent an independent object, so
					// changes an agent makes cannot leak into the next agent's params.
					agent.logEvent(eventName, new JSONObject(params.toString()), timeEvent, internal);
				}
			} 
			if((target & 2L) == 2L) {
				AnalyticsAgent agent = this.getAgent(PSDK_CLS_NAME_TT_ANALYTICS);
				if (agent != null) {
					// each agent gets its own copy of the params
					if (params == null) {
						params = new JSONObject();
					}
					
					agent.logEvent(eventName, new JSONObject(params.toString()), timeEvent, internal);
				}
			}
			
		} catch (JSONException e) {
			Log.e(TAG, "failed to log event due to json exception - " + e.getMessage());
		}
	}
	
	@Override
	public void endLogEvent(String eventName, Object params) {
		// Params of any other type get only this log line, because neither branch below matches
		// them.
		if((params instanceof JSONObject || params instanceof Map) ==false) {
			Log.e(TAG, "params received in endLogEvent are neither a json object or a map - will not include params for this event.");
		}

		if(params instanceof JSONObject) {
			// Unlike logEvent, this goes to every loaded agent and ignores any target mask.
			for (AnalyticsAgent agent : mAgents) {
				agent.endTimedEvent(eventName, (JSONObject)params);
			}
		} else if(params instanceof Map || params == null) {
			JSONObject data = null;
			try {
				if(params == null) {
					data = new JSONObject();
				} else {
					data = new JSONObject((Map)params);
				}
				// Recurses with a JSONObject, which takes the first branch; a null params becomes
				// an empty object.
				endLogEvent(eventName, data);
			} catch(RuntimeException e) {
				e.printStackTrace();
			}						
		}
	}
	

	@Override
	public void logComplexEvent(String eventName, JSONObject params) {
		// Target 4 reaches only the PSDK_CLS_NAME_DELTA_DNA agent, as a non-timed, non-internal
		// event.
		this.logEvent(4L, eventName, params, false);
	}
	
	@Override
	public boolean requestEngagement(String decisionPoint, JSONObject parameters) {
		// Stays false when the PSDK_CLS_NAME_DELTA_DNA agent was not loaded.
		boolean result = false;
		AnalyticsAgent agent = this.getAgent(PSDK_CLS_NAME_DELTA_DNA);
		if (agent != null) {
			result = agent.requestEngagement(decisionPoint, parameters);
		}
		
		return result;
	}

	/*********************************
    *** IAPs Analytics
    **********************************/
	/**
	 * Reports a purchase.
	 * @param value purchase sum
	 * @param currencyCode currency code
	 * @param sku product id
	 */
	@Override
	public void reportPurchase(String value, String currencyCode, String sku) {
		report("reportPurchase", value, currencyCode, sku);
	}
	
	@Override
	public void setLanguage(String language) {
		this.mPsdkLanguage = language;
		if(ServiceManager.instance().getAnalytics() != null) {
			try{
				JSONObject customJson = new JSONObject();
				customJson.put("Language Code" , this.mPsdkLanguage);
				// The event is sent through whatever analytics instance ServiceManager holds,
				// which need not be this object. Target 3 delivers it to the
				// PSDK_CLS_NAME_TT_ANALYTICS agent only.
				ServiceManager.instance().getAnalytics().logEvent(3L, "Selected App Language", customJson ,false, true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Compares the exact runtime class name, so an instance of a subclass of an agent would not
	 * match. Returns null when no agent with that name was loaded.
	 */
	public AnalyticsAgent getAgent(String className) {
		Iterator<AnalyticsAgent> iterator  = mAgents.iterator();
		while(iterator.hasNext()){
			AnalyticsAgent agent = iterator.next();
			if(agent.getClass().getName().equals(className)){
				return  agent;
			}
		}
		return null;
	}
	
	@Override
	public String getCustomerUserId() {
		// Stays null when the PSDK_CLS_NAME_DELTA_DNA agent is missing.
		String userId = null;
		AnalyticsAgent agent = this.getAgent(PSDK_CLS_NAME_DELTA_DNA);
		if (agent != null) {
			userId = agent.getCustomerUserId();
		}
		
		return userId;
	}
	
	@Override
	public void logEvent(String eventName, Map<String, String> valParams, boolean timeEvent) {		
		// Target 3 delivers only to the PSDK_CLS_NAME_TT_ANALYTICS agent.
		this.logEvent(3L, eventName , new JSONObject(valParams), timeEvent);
	}

	@Override
	public void reportValidPurchase(String value, String currencyCode, String sku) {
		report("reportValidPurchase", value, currencyCode, sku);

	}
	
	/**
	 * Replaces each null field with "NA" so every key is always present. Only a JSONException is
	 * caught, so an exception thrown while reading the experiment data escapes before the
	 * attribution services are told.
	 */
	public void report(String eventName, String value, String currencyCode, String sku) {		
		try{
			JSONObject customJson = new JSONObject();
			customJson.put("Purchase sum", (value != null) ? value : "NA");
			customJson.put("Currency code", (currencyCode != null) ? currencyCode : "NA");
			customJson.put("Product ID", (sku != null) ? sku : "NA");			
			customJson.put("Geo", (mGeoCode != null) ? mGeoCode: "NA");
			String abTestGroup = getExperimentGroup();	
			String abTestName= getExperimentName();				
			abTestName = abTestName != null ? abTestName : "NA";
			customJson.put("Test Name", abTestName);
			abTestGroup = abTestGroup != null ? abTestGroup: "NA";
			customJson.put("Test Group", abTestGroup);
			
			logEvent(3L, eventName, customJson,false, true);	
	
		} catch(JSONException e) {
			e.printStackTrace();
		}
		
		// report also to AppsFlyer:
		if(ServiceManager.instance().getAppsFlyer() != null) {
			ServiceManager.instance().getAppsFlyer().reportPurchase(value,currencyCode);
		}
		// Report also to Singular 
		if(ServiceManager.instance().getSingular() != null) {
			ServiceManager.instance().getSingular().reportPurchase(value, currencyCode);
		}
	}
	
	@Override
	public void reportPurchaseStatus(String value, String currencyCode, String sku, String purchaseStatus) {				
		try{
			JSONObject customJson = new JSONObject();			
			customJson.put("Purchase sum", (value != null) ? value : "NA");
			customJson.put("Currency code", (currencyCode != null) ? currencyCode : "NA");
			customJson.put("Product ID", (sku != null) ? sku : "NA");			
			customJson.put("Geo", (mGeoCode != null) ? mGeoCode: "NA");			
			// org.json's put removes the key when given null, so a null status leaves "Status" out
			// of the event entirely.
			customJson.put("Status",purchaseStatus);
			// Unlike report, this sends nothing to the attribution services.
			logEvent(3L, "receiptStatus", customJson,false, true);	
		} catch(JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Add more extras to the reported events.
	 * Only supported for DeltaDNA Agent.
	 * @param extras the extras to add
	 */
	@Override
	public void addExtras(JSONObject extras){
		AnalyticsAgent agent = this.getAgent(PSDK_CLS_NAME_DELTA_DNA);
		if (agent != null) {
			agent.addExtras(extras);
		}
	}
	
	/**
	 * Remove some extras from the reported events.
	 * NOTE - the keys must be separated by ';':
	 * key1;key2;key3
	 * Only supported for DeltaDNA Agent.
	 * @param keyString a string in the format of "key1;key2"
	 */
	@Override
	public void removeExtras(String keyString){
		AnalyticsAgent agent = this.getAgent(PSDK_CLS_NAME_DELTA_DNA);
		if (agent != null && keyString != null) {
			// For example "key1;key2" gives ["key1", "key2"]. String.split drops trailing empty
			// strings but keeps empty strings in the middle, so "a;;b" yields an empty key as
			// well.
			String[] keys = keyString.split(";");
			agent.removeExtras(keys);
		}
	}
	
	//Gets the Experiment group from Global Data
	protected String getExperimentGroup() {
		// Assumes both getGlobalData() and getExperiment() return non-null values; the same holds
		// for getExperimentName.
		return ServiceManager.instance().getGlobalData().getExperiment().getGroup();
	}
	
	//Gets the Experiment name from Global Data
	protected String getExperimentName() {
		return ServiceManager.instance().getGlobalData().getExperiment().getName();
	}

	//Set attribution data for DDNA and TT Analytics
	@Override
	public void reportAttributionEvent(Map<String, String> attributionData) {
		Log.d(TAG, "TC-1838: AnalyticsImpl: reportAttributionEvent 1");
		// Each agent is tried independently, so a missing first agent does not stop delivery to
		// the second.
		AnalyticsAgent agent = this.getAgent(PSDK_CLS_NAME_DELTA_DNA);
		if (agent != null) {
			Log.d(TAG, "TC-1838: AnalyticsImpl: reportAttributionEvent 2");
			agent.reportAttributionEvent(attributionData);
		}
		agent = this.getAgent(PSDK_CLS_NAME_TT_ANALYTICS);
		Log.d(TAG, "TC-1838: AnalyticsImpl: reportAttributionEvent 3");
		if (agent != null) {
			Log.d(TAG, "TC-1838: AnalyticsImpl: reportAttributionEvent 4");
			agent.reportAttributionEvent(attributionData);
		}
	}

	//forget user in TT Analytics
	@Override
    public void forgetUser()
	{
		// Only the PSDK_CLS_NAME_TT_ANALYTICS agent is told; other loaded agents keep their user
		// data.
		AnalyticsAgent agent = this.getAgent(PSDK_CLS_NAME_TT_ANALYTICS);
		if (agent != null) {
			agent.forgetUser();
		}
	}
}
