/*
 * Creates OktaSyslogClient instances from a domain and API key through its package-private
 * constructor.
 */
package org.zennoren.enterprise.integrations.okta.external;

public class OktaSyslogClientFactory {
    public OktaSyslogClient getClient(String oktaDomain, String oktaApiKey) {
        return new OktaSyslogClient(oktaDomain, oktaApiKey);
    }
}
