/*
 * Runs the SDK start the way a Unity host would, inside a Robolectric activity, against a local
 * stub configuration server whose root is a temporary directory. The settings point the
 * configuration fetcher at that server. The banner, location and rewarded-ads delegates only print
 * each callback they get. The method then polls until the user data holds a user id, drains the
 * main looper and prints the id.
 */
import android.app.Activity;
import android.os.Looper;

import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.BannersDelegate;
import com.privotec.publishingsdk.services.LocationMgrDelegate;
import com.privotec.publishingsdk.services.RewardedAdsDelegate;
import com.privotec.publishingsdk.unity.UnityStartupDelegate;
import com.privotec.publishingsdk.unity.UnityUtils;
import com.privotec.stubs.ConfigServer;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start: does the Unity host's part under Robolectric and prints what the SDK sends
 * back. Not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        // Robolectric builds the activity and takes it through setup(), which creates, starts and
        // resumes it, so the SDK is given a live, resumed activity.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // UnityPlayer's static currentActivity is set to this activity before the SDK starts, as a
        // running Unity player would have it.
        UnityPlayer.currentActivity = activity;

        // The stub server's root is a fresh temporary directory. The user data goes in a folder
        // named after the store the settings give ("google"), in a file named after the app's
        // package name.
        File root = Files.createTempDirectory("config-server").toFile();
        new File(root, "google").mkdirs();
        // The user data carries userId "player-42", the value the loop below waits for, and one
        // entry in installedApps.
        Files.writeString(new File(root, "google/" + activity.getPackageName() + ".json").toPath(),
                "{\"userData\": {\"userId\": \"player-42\", \"installedApps\": [\"com.example.other\"]}}");

        // The try-with-resources block closes the server after the id is printed, and also when
        // start, a sleep or the wait throws.
        try (ConfigServer server = new ConfigServer(root)) {
            // The server's domain goes into the configurationFetcher section, beside store
            // "google", engine "unity", https false and consent formType NONE.
            String settings = "{\"store\": \"google\", \"gameEngine\": \"unity\","
                    + " \"global\": {\"https\": false},"
                    + " \"configurationFetcher\": {\"serverDomain\": \"" + server.getDomain() + "\"},"
                    + " \"consent\": {\"formType\": \"NONE\"}}";
            // start is given the activity, the settings text, a Unity startup delegate and the
            // three service delegates below. Each delegate only prints the callback name and its
            // arguments.
            ServiceManager.start(activity, settings, new UnityStartupDelegate(), new BannersDelegate() {
                @Override
                public void onBannerConfigurationUpdate() {
                    System.out.println("banners: configuration updated");
                }

                @Override
                public void onBannerShown() {
                    System.out.println("banners: shown");
                }

                @Override
                public void onBannerHidden() {
                    System.out.println("banners: hidden");
                }

                @Override
                public void onBannerFailed() {
                    System.out.println("banners: failed");
                }
            }, new LocationMgrDelegate() {
                @Override
                public void onLocationLoaded(String location, long attributes) {
                    System.out.println("location " + location + ": loaded, attributes " + attributes);
                }

                @Override
                public void onLocationFailed(String location, PublishingSDKErrors error) {
                    System.out.println("location " + location + ": failed, " + error.getDescription());
                }

                @Override
                public void onShown(String location, long attributes) {
                    System.out.println("location " + location + ": shown");
                }

                @Override
                public void onShowFailed(String location, long attributes) {
                    System.out.println("location " + location + ": show failed");
                }

                @Override
                public void onClosed(String location, long attributes) {
                    System.out.println("location " + location + ": closed");
                }
            }, new RewardedAdsDelegate() {
                @Override
                public void adIsReady() {
                    System.out.println("rewarded ads: ready");
                }

                @Override
                public void adIsNotReady() {
                    System.out.println("rewarded ads: not ready");
                }

                @Override
                public void adWillShow() {
                    System.out.println("rewarded ads: will show");
                }

                @Override
                public void adDidClose() {
                    System.out.println("rewarded ads: closed");
                }

                @Override
                public void adShouldReward() {
                    System.out.println("rewarded ads: reward");
                }

                @Override
                public void adShouldNotReward() {
                    System.out.println("rewarded ads: no reward");
                }
            });
            // Registers the listener under the game object name PSDKEventSystem right after start
            // returns.
            UnityUtils.registerPsdkEventSystemGameObjectListener("PSDKEventSystem");

            // Polls every 100 ms, at most 100 times (about 10 seconds), until the user data holds
            // a user id. If none comes, the loop ends and null is printed below.
            for (int i = 0; i < 100 && ServiceManager.instance().getUserData().getUserId() == null; i++) {
                Thread.sleep(100);
            }
            Thread.sleep(200);
            // Robolectric's main looper runs posted tasks only when it is idled, so tasks posted
            // to the main thread during start run here, after the extra 200 ms wait.
            shadowOf(Looper.getMainLooper()).idle();
            // Prints the user id as read after both waits, or null if the polling loop gave up.
            System.out.println("userId: " + ServiceManager.instance().getUserData().getUserId());
        }
    }
}
