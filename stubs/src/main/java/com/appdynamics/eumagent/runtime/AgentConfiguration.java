// Local stand-in for AppDynamics' AgentConfiguration (the AppDynamics runtime is not served here).
package com.appdynamics.eumagent.runtime;

import android.content.Context;

/**
 * The settings handed to {@link Instrumentation#start(AgentConfiguration)}. The stand-in only keeps
 * them; nothing is ever sent to the collector or screenshot URLs.
 */
public final class AgentConfiguration {

    private final Context context;
    private final String appKey;
    /**
     * This stub stores the collector URL, screenshot URL and interaction capture mode but never
     * reads them, so nothing is reported. The real AppDynamics agent uses these settings to send
     * its data to the collector and its screenshots to the screenshot URL.
     */
    private final String collectorURL;
    private final String screenshotURL;
    private final int loggingLevel;
    private final int interactionCaptureMode;

    private AgentConfiguration(Builder builder) {
        this.context = builder.context;
        this.appKey = builder.appKey;
        this.collectorURL = builder.collectorURL;
        this.screenshotURL = builder.screenshotURL;
        this.loggingLevel = builder.loggingLevel;
        this.interactionCaptureMode = builder.interactionCaptureMode;
    }

    public static Builder builder() {
        return new Builder();
    }

    String getAppKey() {
        return appKey;
    }

    int getLoggingLevel() {
        return loggingLevel;
    }

    public static final class Builder {
        private Context context;
        private String appKey;
        private String collectorURL;
        private String screenshotURL;
        private int loggingLevel;
        private int interactionCaptureMode;

        private Builder() {
        }

        public Builder withContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder withAppKey(String appKey) {
            this.appKey = appKey;
            return this;
        }

        public Builder withCollectorURL(String collectorURL) {
            this.collectorURL = collectorURL;
            return this;
        }

        public Builder withScreenshotURL(String screenshotURL) {
            this.screenshotURL = screenshotURL;
            return this;
        }

        public Builder withLoggingLevel(int loggingLevel) {
            this.loggingLevel = loggingLevel;
            return this;
        }

        public Builder withInteractionCaptureMode(int interactionCaptureMode) {
            this.interactionCaptureMode = interactionCaptureMode;
            return this;
        }

        /**
         * A context and an app key are required, as without them the agent could not start.
         */
        public AgentConfiguration build() {
            if (context == null) {
                throw new IllegalArgumentException("context is required");
            }
            if (appKey == null || appKey.isEmpty()) {
                throw new IllegalArgumentException("app key is required");
            }
            return new AgentConfiguration(this);
        }
    }
}
