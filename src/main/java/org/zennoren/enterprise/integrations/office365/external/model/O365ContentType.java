/*
 * Lists the content types, each pairing a display label with a dotted identifier returned by
 * apiString. Both strings are fixed per constant and exposed through plain getters.
 */
package org.zennoren.enterprise.integrations.office365.external.model;

public enum O365ContentType {
    AZURE_ACTIVE_DIRECTORY("Azure ActiveDirectory", "Audit.AzureActiveDirectory"),
    EXCHANGE("Exchange", "Audit.Exchange"),
    SHAREPOINT("SharePoint", "Audit.SharePoint"),
    GENERAL("General", "Audit.General"),
    DLP_ALL("DLP", "DLP.All");

    private final String displayString;
    private final String apiString;


    O365ContentType(String displayString, String apiString) {
        this.displayString = displayString;
        this.apiString = apiString;
    }

    public String displayString() {
        return displayString;
    }

    public String apiString() {
        return apiString;
    }
}
