/*
 * Lists the management endpoints by plan, each with a display name and a base URL ending in a
 * slash. From that URL it builds a resource string and a per-tenant feed URL, and getEnum maps
 * input text back to a constant.
 */
package org.zennoren.enterprise.integrations.office365.external.model;

public enum O365Endpoints {
    ENTERPRISE("Enterprise and GCC government plans", "https://manage.office.com/"),
    GCC_HIGH("GCC High government plan", "https://manage.office365.us/"),
    DOD("DoD government plan", "https://manage.protection.apps.mil/");

    private final static String RESOURCE_EXTENSION = ".default";
    private final static String MGMT_API_PATH_TEMPLATE = "api/v1.0/%s/activity/feed/";

    private String displayName;
    private String url;

    O365Endpoints(String displayName, String url) {
        this.displayName = displayName;
        this.url = url;
    }

    /**
     * Checks constants in declaration order and returns the first whose constant name, display
     * name or URL matches the input ignoring case. For example, "gcc_high" returns GCC_HIGH. Any
     * other input, including null, throws IllegalArgumentException.
     */
    public static O365Endpoints getEnum(String value) {
        for (O365Endpoints v : values()) {
            if (v.name().equalsIgnoreCase(value) || v.displayName().equalsIgnoreCase(value) || v.url().equalsIgnoreCase(value)) return v;
        }
        throw new IllegalArgumentException("Unable to find enum value for " + value);
    }

    public String displayName() {
        return displayName;
    }

    public String url() {
        return url;
    }

    public String resourceUrl() {
        return this.url + RESOURCE_EXTENSION;
    }

    public String tenantUrl(String tenantId) {
        return this.url + String.format(MGMT_API_PATH_TEMPLATE, tenantId);
    }

}
