package com.cyvazo.sdk.smartlook.api;

/**
 * Maps an environment number to the manager host. 0 and 1 pick the alfa and beta hosts, and every
 * other value picks the default host.
 */
public final class ManagerHost {
    private int environment;

    public ManagerHost(int environment) {
        this.environment = environment;
    }

    public String getUrl() {
        return String.format("https://%s/", getHost());
    }

    public String getHost() {
        switch (environment) {
            case 0:
                return "manager.alfa.analytics.example";
            case 1:
                return "manager.beta.analytics.example";
            default:
                return "manager.analytics.example";
        }
    }
}
