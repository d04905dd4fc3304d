/*
 * Holds the server's answer to initializing a user: project and visitor ids plus nested recording,
 * analytics, options and consent blocks. For a live session, RecordingUploader reads the recording
 * writer host, store group and vid from it to address video uploads. No constructor or setter
 * exists, so every value comes from outside the class. Nested blocks can be absent, and the two
 * allowed checks treat that as not allowed.
 */
package com.cyvazo.sdk.smartlook.model;

import java.util.ArrayList;

public class InitUserResponse {
    private boolean ok;
    private String pid;
    private String vid;
    private RecordingSettings recording;
    private AnalyticsSettings analytics;
    private SDKOptions options;
    private Consent consent;

    public boolean isOk() {
        return ok;
    }

    public String getPid() {
        return pid;
    }

    public String getVid() {
        return vid;
    }

    public RecordingSettings getRecording() {
        return recording;
    }

    public AnalyticsSettings getAnalytics() {
        return analytics;
    }

    public SDKOptions getOptions() {
        return options;
    }

    public Consent getConsent() {
        return consent;
    }

    /**
     * True only when the recording block is present and its own ok is set. A response whose
     * top-level ok is true but lacks the block still reports false.
     */
    public boolean isRecordingAllowed() {
        return getRecording() != null && getRecording().isOk();
    }

    /**
     * Same rule for the analytics block: an absent block counts as not allowed.
     */
    public boolean isAnalyticsAllowed() {
        return getAnalytics() != null && getAnalytics().isOk();
    }

    @Override
    public String toString() {
        return "InitUserResponse{" +
                "ok=" + ok +
                ", pid='" + pid + '\'' +
                ", vid='" + vid + '\'' +
                ", recording=" + recording +
                ", analytics=" + analytics +
                ", options=" + options +
                ", consent=" + consent +
                '}';
    }

    /**
     * A non-static inner class. Its toString prints only ok and writerHost, leaving out the asset
     * and screenshot settings.
     */
    public final class RecordingSettings {
        private boolean ok;
        private String writerHost;
        private String assetsHost;
        private String screenshotsHost;
        private ArrayList<String> screenshotsNames;

        public boolean isOk() {
            return ok;
        }

        public String getWriterHost() {
            return writerHost;
        }

        public String getAssetsHost() {
            return assetsHost;
        }

        public String getScreenshotsHost() {
            return screenshotsHost;
        }

        public ArrayList<String> getScreenshotsNames() {
            return screenshotsNames;
        }

        @Override
        public String toString() {
            return "RecordingSettings{" +
                    "ok=" + ok +
                    ", writerHost='" + writerHost + '\'' +
                    '}';
        }
    }

    /**
     * Analytics counterpart to RecordingSettings; its ok flag alone decides isAnalyticsAllowed
     * once the block is present.
     */
    public final class AnalyticsSettings {
        private boolean ok;
        private String writerHost;

        public boolean isOk() {
            return ok;
        }

        public String getWriterHost() {
            return writerHost;
        }

        @Override
        public String toString() {
            return "AnalyticsSettings{" +
                    "ok=" + ok +
                    ", writerHost='" + writerHost + '\'' +
                    '}';
        }
    }

    /**
     * Of these fields, only storeGroup is read in the upload code, where it is sent with every
     * video upload. The other fields have no checks or initializers, so they stay 0 or false when
     * never set.
     */
    public final class SDKOptions {
        private String storeGroup;
        private int mobileFramerate;
        private int mobileTargetHeight;
        private float mobileQuality;
        private int maxRecordDuration;
        private boolean mobileData;

        public String getStoreGroup() {
            return storeGroup;
        }

        public int getMobileFramerate() {
            return mobileFramerate;
        }

        public int getMobileTargetHeight() {
            return mobileTargetHeight;
        }

        public float getMobileQuality() {
            return mobileQuality;
        }

        public int getMaxRecordDuration() {
            return maxRecordDuration;
        }

        public boolean isMobileData() {
            return mobileData;
        }

        @Override
        public String toString() {
            return "SDKOptions{" +
                    "storeGroup='" + storeGroup + '\'' +
                    ", mobileFramerate=" + mobileFramerate +
                    ", mobileTargetHeight=" + mobileTargetHeight +
                    ", mobileQuality=" + mobileQuality +
                    ", maxRecordDuration=" + maxRecordDuration +
                    ", mobileData=" + mobileData +
                    '}';
        }
    }

    /**
     * Three consent flags, each false unless set from outside, since the fields have no
     * initializer.
     */
    public final class Consent {
        private boolean ip;
        private boolean api;
        private boolean forms;

        public boolean isIp() {
            return ip;
        }

        public boolean isApi() {
            return api;
        }

        public boolean isForms() {
            return forms;
        }

        @Override
        public String toString() {
            return "Consent{" +
                    "ip=" + ip +
                    ", api=" + api +
                    ", forms=" + forms +
                    '}';
        }
    }
}
