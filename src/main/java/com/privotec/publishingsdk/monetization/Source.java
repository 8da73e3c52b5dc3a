package com.privotec.publishingsdk.monetization;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.utils.Utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A service that shows pop-ups at the game's locations, registered with LocationMgrImpl under its
 * name. It follows the network in mConnectivity and calls connectionRestored() when the network
 * comes back.
 */
public abstract class Source {
    protected boolean mEnabled = true;
    protected boolean mFirstConfigurationFetched = true;
    /**
     * A one-element array, so any holder of the array sees the receiver's updates.
     */
    protected final boolean[] mConnectivity = {false};
    private final Map<String, Integer> mAppearancesInSession = new HashMap<>();
    private String mName;

    public Source(final PublishingSDKAppInfo appInfo) {
        // Read before the receiver is registered, so the first broadcast can tell a return of the
        // network from no change.
        mConnectivity[0] = Utils.isNetworkAvailable(appInfo.getActivity());
        appInfo.getActivity().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean wasConnected = mConnectivity[0];
                mConnectivity[0] = Utils.isNetworkAvailable(appInfo.getActivity());
                // Only a change from offline to online calls connectionRestored(); repeated
                // broadcasts while online don't.
                if (mConnectivity[0] && !wasConnected) {
                    connectionRestored();
                }
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void setName(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    /**
     * Whether what the source shows at the location is a video.
     */
    public boolean isVideo(String location) {
        return false;
    }

    /**
     * How often the source appeared in this session, counted under its name.
     */
    public synchronized void incrementTotalNumOfAppearancesInSession(String sourceName) {
        // A name not yet counted reads as 0, so the first increment stores 1.
        mAppearancesInSession.put(sourceName, getTotalNumOfAppearancesInSession(sourceName) + 1);
    }

    public synchronized void resetTotalNumOfAppearancesInSession(String sourceName) {
        // Removing the entry makes the count read 0 again.
        mAppearancesInSession.remove(sourceName);
    }

    public synchronized int getTotalNumOfAppearancesInSession(String sourceName) {
        Integer appearances = mAppearancesInSession.get(sourceName);
        return appearances == null ? 0 : appearances;
    }

    public abstract boolean isLocationReady(String location);

    public abstract boolean show(String location);

    /**
     * The configured locations of each source, by source name.
     */
    public abstract void setLocations(Map<String, Set<String>> locations);

    public abstract void clearLocations();

    public abstract boolean close();

    public abstract boolean isClosedByBackButton();

    public abstract void connectionRestored();
}
