// Stand-in for the OpenMediation mediation ad SDK (an ad service, not served here).
package com.openmediation.sdk;

public class InitConfiguration {
    final String appKey;
    final boolean logEnable;

    private InitConfiguration(Builder builder) {
        appKey = builder.appKey;
        logEnable = builder.logEnable;
    }

    public static class Builder {
        private String appKey;
        private boolean logEnable;

        public Builder appKey(String appKey) {
            this.appKey = appKey;
            return this;
        }

        public Builder logEnable(boolean logEnable) {
            this.logEnable = logEnable;
            return this;
        }

        public InitConfiguration build() {
            return new InitConfiguration(this);
        }
    }
}
