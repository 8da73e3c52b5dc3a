/*
 * Gives the services typed access to shared game and player values, split into audience,
 * experiment and global sections of the start settings. Each getter reads through a
 * ConfigurationFetcherHelper on every call instead of caching, so once the remote configuration is
 * fetched its values replace the start settings on the next read. The two nested classes are built
 * only by GlobalData's constructor, which builds all three helpers from the same settings map.
 */
package com.privotec.publishingsdk.core;

import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;

import java.util.Map;

/**
 * Values about the game and its player that many services share. Each is read from its section
 * of the settings the game gave at start ("audience", "experiment", "global"), where the fetched
 * remote configuration of the same section wins.
 */
public class GlobalData {

    public enum AudienceMode {
        CHILDREN,
        NON_CHILDREN,
        MIXED_CHILDREN,
        MIXED_NON_CHILDREN,
        MIXED_UNKNOWN,
    }

    public static class Audience {
        private final ConfigurationFetcherHelper mConfig;

        Audience(Map<String, Object> settings) {
            mConfig = new ConfigurationFetcherHelper(settings, "audience");
        }

        /**
         * A missing mode gives NON_CHILDREN; any other text must match a constant name exactly,
         * since valueOf throws IllegalArgumentException for "children" or "KIDS".
         */
        public AudienceMode getAudienceMode() {
            String mode = mConfig.getString("mode");
            return mode == null ? AudienceMode.NON_CHILDREN : AudienceMode.valueOf(mode);
        }

        /**
         * -1 when the age is absent or not numeric; a text value such as "12.7" parses as a double
         * and truncates to 12.
         */
        public int getAge() {
            return mConfig.getInt("age", -1);
        }
    }

    public static class Experiment {
        private final ConfigurationFetcherHelper mConfig;

        Experiment(Map<String, Object> settings) {
            mConfig = new ConfigurationFetcherHelper(settings, "experiment");
        }

        public String getId() {
            return mConfig.getString("id");
        }

        public String getGroup() {
            return mConfig.getString("group");
        }

        public String getName() {
            return mConfig.getString("name");
        }
    }

    private final Audience mAudience;
    private final Experiment mExperiment;
    private final ConfigurationFetcherHelper mGlobal;

    public GlobalData(Map<String, Object> settings) {
        mAudience = new Audience(settings);
        mExperiment = new Experiment(settings);
        mGlobal = new ConfigurationFetcherHelper(settings, "global");
    }

    public Audience getAudience() {
        return mAudience;
    }

    public Experiment getExperiment() {
        return mExperiment;
    }

    public String getAdmobFilteringTag() {
        return mGlobal.getString("admobFilteringTag");
    }

    public int getLevel() {
        return mGlobal.getInt("level", 0);
    }

    public String getProfileId() {
        return mGlobal.getString("profileId");
    }

    public String getProfileName() {
        return mGlobal.getString("profileName");
    }

    /**
     * Defaults to true, and the text "false" parses to false; HttpConnector.open reads this to
     * pick a scheme for URLs without one.
     */
    public boolean doesWorkWithHttps() {
        return mGlobal.getBool("https", true);
    }
}
