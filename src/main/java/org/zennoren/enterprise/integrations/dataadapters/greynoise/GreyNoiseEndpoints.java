package org.zennoren.enterprise.integrations.dataadapters.greynoise;

/**
 * The GreyNoise API calls the client makes. Each URL ends where the IP address is appended.
 */
public enum GreyNoiseEndpoints {
    IP_CONTEXT("https://api.greynoise.io/v2/noise/context/"),
    RIOT("https://api.greynoise.io/v2/riot/");

    private final String url;

    GreyNoiseEndpoints(String url) {
        this.url = url;
    }

    public String url() {
        return url;
    }
}
