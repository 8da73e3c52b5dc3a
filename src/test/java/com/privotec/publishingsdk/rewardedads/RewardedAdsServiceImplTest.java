/*
 * Tests the rewarded video service with three provider entries, where only the last entry's
 * attributes vary between tests. Each test serves the configuration, starts the SDK and follows
 * the strings recorded in rewardedEvents; clearing that list before an action lets a test assert
 * the exact events and order that action causes. Session changes, connectivity loss and banners
 * are driven through the lifecycle manager, connectivity broadcasts and the banners service.
 */
package com.privotec.publishingsdk.rewardedads;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.privotec.publishingsdk.GameHost;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.Banners;
import com.privotec.publishingsdk.services.RewardedAdsService;

import java.time.Duration;
import java.util.Arrays;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RewardedAdsServiceImplTest extends GameHost {
    /**
     * A new random unit for each test instance keeps no-fill flags set through MobileAds from
     * carrying over between tests.
     */
    private final String adUnit = "unit-" + UUID.randomUUID();

    /**
     * The argument becomes the body of the last provider's attributes, such as "\"admobKey\":
     * \"\"" for an empty key.
     */
    private String rewardedAds(String admobAttributes) {
        return "\"rewardedAds\": {\"rvProviders\": [{\"provider\": \"vungle-rv\", \"attributes\": {\"vungleKey\": \"k\"}},"
                + " {\"provider\": \"applovin-rv\", \"attributes\": {\"sdkKey\": \"k\"}},"
                + " {\"provider\": \"admob-rv\", \"attributes\": {" + admobAttributes + "}}]}";
    }

    private RewardedAdsService start(String configuration) throws Exception {
        serveConfiguration("{" + configuration + "}");
        startSdk("");
        return ServiceManager.instance().getRewardedAdsService();
    }

    private boolean bannerShown() {
        // True while the host shows at least one AdView.
        return !shown(AdView.class).isEmpty();
    }

    /** A resume after a long pause starts a new session, which fetches the configuration again. */
    private void newSession() {
        AppLifeCycleMgr lifeCycle = ServiceManager.instance().getAppLifeCycleMgr();
        lifeCycle.onActivityPaused(activity);
        // 31 minutes on the paused clock make the resume start a new session rather than continue
        // the old one.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(31));
        lifeCycle.onActivityResumed(activity);
    }

    @Test
    public void aReadyVideoPlaysToItsRewardWhileTheBannerIsHidden() throws Exception {
        String bannerUnit = "unit-" + UUID.randomUUID();
        RewardedAdsService rewardedAds = start(rewardedAds("\"admobKey\": \"" + adUnit + "\"")
                + ", \"banners\": {\"bannersProviders\": [{\"provider\": \"admob\", \"adKey\": \"" + bannerUnit + "\"}]}");
        await(() -> rewardedEvents.contains("ready") && bannerEvents.contains("updated"));
        assertTrue(rewardedAds.isAdReady());
        Banners banners = ServiceManager.instance().getBanners();
        banners.show();
        await(this::bannerShown);

        rewardedEvents.clear();
        assertTrue(rewardedAds.showAd());
        // A second showAd while the first video is starting returns false.
        assertFalse(rewardedAds.showAd());
        shadowOf(Looper.getMainLooper()).idle();
        // Until the video ends, willShow is the only event, the banner is hidden, and banners.show
        // returns false.
        assertEquals(Arrays.asList("willShow"), rewardedEvents);
        assertTrue(rewardedAds.isAdPlaying());
        assertFalse(bannerShown());
        assertFalse(banners.show());

        // Running the looper for the video's length gives exactly five events in this order: the
        // next video is requested after the close and becomes ready, and the banner comes back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MobileAds.VIDEO_MS));
        await(() -> rewardedEvents.size() == 5);
        assertEquals(Arrays.asList("willShow", "reward", "notReady", "close", "ready"), rewardedEvents);
        assertFalse(rewardedAds.isAdPlaying());
        await(this::bannerShown);
    }

    @Test
    public void aNoFillIsNotReadyAndIsRetriedWhenTheGameComesBack() throws Exception {
        MobileAds.setNoFill(adUnit, true);
        RewardedAdsService rewardedAds = start(rewardedAds("\"admobKey\": \"" + adUnit + "\""));
        await(() -> rewardedEvents.contains("notReady"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(rewardedAds.isAdReady());
        assertFalse(rewardedAds.showAd());

        MobileAds.setNoFill(adUnit, false);
        AppLifeCycleMgr lifeCycle = ServiceManager.instance().getAppLifeCycleMgr();
        lifeCycle.onActivityPaused(activity);
        // A pause and resume without advancing the clock is enough to retry the load once no-fill
        // is cleared.
        lifeCycle.onActivityResumed(activity);
        await(() -> rewardedEvents.contains("ready"));
        assertTrue(rewardedAds.isAdReady());
    }

    @Test
    public void goingOfflineAnnouncesNotReadyAndComingBackReady() throws Exception {
        start(rewardedAds("\"admobKey\": \"" + adUnit + "\""));
        await(() -> rewardedEvents.contains("ready"));
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();

        rewardedEvents.clear();
        // A null active network with a CONNECTIVITY_ACTION broadcast yields notReady; restoring
        // the saved network info and broadcasting again must give exactly notReady then ready.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(() -> rewardedEvents.contains("notReady"));
        shadowOf(connectivity).setActiveNetworkInfo(network);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(() -> rewardedEvents.equals(Arrays.asList("notReady", "ready")));
    }

    @Test
    public void credentialsThatVanishFromANewConfigurationDisableTheBridge() throws Exception {
        RewardedAdsService rewardedAds = start(rewardedAds("\"admobKey\": \"" + adUnit + "\""));
        await(() -> rewardedEvents.contains("ready"));
        assertTrue(rewardedAds.isAdReady());

        // The next configuration has an empty key; after the new session the last event must be
        // notReady and showAd must fail.
        serveConfiguration("{" + rewardedAds("\"admobKey\": \"\"") + "}");
        newSession();
        await(() -> rewardedEvents.get(rewardedEvents.size() - 1).equals("notReady"));
        assertFalse(rewardedAds.isAdReady());
        assertFalse(rewardedAds.showAd());
    }
}
