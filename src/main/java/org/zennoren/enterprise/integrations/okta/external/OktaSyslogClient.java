/*
 * Wraps an Okta SDK Client and fetches system log events since a given time, matching a query
 * keyword and sorted in ascending order. One constructor builds the client from a domain and API
 * token and swaps the thread context classloader only while the build runs; the other takes a
 * ready client. Both getSystemLogs overloads end in one getLogs call.
 */
package org.zennoren.enterprise.integrations.okta.external;

import com.okta.sdk.authc.credentials.TokenClientCredentials;
import com.okta.sdk.client.Client;
import com.okta.sdk.client.Clients;
import com.okta.sdk.resource.log.LogEventList;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Fetches system logs from Okta. The Okta client is created with this class's classloader set as the
// thread context classloader, so the Okta SDK bundled with this plugin is used to build it.
public class OktaSyslogClient {
    private static final Logger LOG = LoggerFactory.getLogger(OktaSyslogClient.class);
    private static final String DEFAULT_SORT_ORDER = "ASCENDING";
    private static final String DEFAULT_UNTIL_TIMESTAMP = null;
    private static final String DEFAULT_FILTER = "";

    private final Client client;

    OktaSyslogClient(String oktaDomain, String oktaApiKey) {
        Thread t = Thread.currentThread();

        LOG.debug("Incoming classloader [{}]", t.getContextClassLoader());
        // Saved before the swap so the finally block can restore it whether the build succeeds or
        // throws.
        final ClassLoader originalClassLoader = t.getContextClassLoader();
        
        try {
            t.setContextClassLoader(getClass().getClassLoader());
            LOG.debug("Using Classloader [{}] to create Okta Client", t.getContextClassLoader());

            this.client = Clients.builder()
                    .setClientCredentials(new TokenClientCredentials(oktaApiKey))
                    .setOrgUrl(oktaDomain)
                    .build();
        } catch (IllegalStateException e) {
            // Only IllegalStateException is logged here, and it is rethrown unchanged; other
            // exceptions from the builder propagate without this log, though the finally block
            // still restores the classloader.
            LOG.error("Failed to create Okta Client", e);
            throw e;
        } finally {
            t.setContextClassLoader(originalClassLoader);
            LOG.debug("Classloader changed back to [{}]", t.getContextClassLoader());
        }
    }

    /**
     * Takes an already built client with no classloader handling, so the caller decides how it was
     * created.
     */
    OktaSyslogClient(Client client) {
        this.client = client;
    }

    public LogEventList getSystemLogs(final DateTime sinceDateTime, final String queryKeyword) {
        // Joda DateTime.toString() gives an ISO 8601 timestamp, which is passed on as the since
        // value.
        return getSystemLogs(sinceDateTime.toString(), queryKeyword);
    }

    public LogEventList getSystemLogs(final String sinceTimeStampString, final String queryKeyword) {
        LOG.debug("Fetching Okta Syslog records for query keywords [{}] since [{}]", queryKeyword, sinceTimeStampString);
        // The until argument is null and the filter and sort order come from the constants above,
        // so callers can vary only the start time and the query keyword.
        return client.getLogs(DEFAULT_UNTIL_TIMESTAMP, sinceTimeStampString, DEFAULT_FILTER, queryKeyword, DEFAULT_SORT_ORDER);
    }
}
