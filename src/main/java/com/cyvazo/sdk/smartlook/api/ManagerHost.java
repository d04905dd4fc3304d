package com.cyvazo.sdk.smartlook.api;

/**
 * Maps an environment number to the manager host. 0 and 1 pick the alfa and beta hosts, and every
 * other value picks the default host. A host given by name, such as localhost:PORT of a local
 * server, replaces all three.
 */
public final class ManagerHost {
    private int environment;
    private String host = null;

    public ManagerHost(int environment) {
        this.environment = environment;
    }

    public ManagerHost(String host) {
        this.host = host;
    }

    public String getUrl() {
        return String.format("https://%s/", getHost());
    }

    public String getHost() {
        if (host != null) {
            return host;
        }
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
