package org.zennoren.enterprise.integrations.office365.external;

import com.fasterxml.jackson.databind.JsonNode;
import com.github.rholder.retry.RetryException;
import com.github.rholder.retry.Retryer;
import com.github.rholder.retry.RetryerBuilder;
import com.github.rholder.retry.StopStrategies;
import com.github.rholder.retry.StopStrategy;
import com.github.rholder.retry.WaitStrategies;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.microsoft.aad.msal4j.ClientCredentialParameters;
import com.microsoft.aad.msal4j.ConfidentialClientApplication;
import com.microsoft.aad.msal4j.IAuthenticationResult;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import javax.annotation.Nullable;

import okhttp3.HttpUrl;

import org.zennoren.enterprise.integrations.office365.external.model.ContentRecord;
import org.zennoren.enterprise.integrations.office365.external.model.O365ContentType;
import org.zennoren.enterprise.integrations.office365.external.model.O365Endpoints;
import org.zennoren.enterprise.integrations.office365.external.model.Subscription;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Wraps RawO365ManagementApi calls with a cached bearer token and retries driven by a
 * StopStrategy.
 */
public class O365Client {

    private static final Logger LOG = LoggerFactory.getLogger(O365Client.class);
    private static final String MS_DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    private static final DateTimeFormatter FORMATTER = DateTimeFormat.forPattern(MS_DATE_TIME_FORMAT);
    /**
     * Retries until an attempt ends without an exception. A call using this blocks for as long as
     * the server keeps failing with 5xx.
     */
    private static final StopStrategy NEVER_STOP = StopStrategies.neverStop();

    private final ConfidentialClientApplication cca;
    private final RawO365ManagementApi rawRestApi;
    private final Set<String> authScope;

    // access token must be wrapped in bearer token by calling accessToken
    private String doNotUseAccessToken;
    private Date tokenExpiration;

    O365Client(O365Endpoints endpoint, ConfidentialClientApplication cca, RawO365ManagementApi rawRestApi) {

        this.cca = cca;
        // "expire" our fake token yesterday, this guarantees we fetch a token on the next call
        this.tokenExpiration = DateTime.now().minusDays(1).toDate();
        this.rawRestApi = rawRestApi;
        // The endpoint's resource URL is the only scope requested when acquiring tokens.
        this.authScope = ImmutableSet.of(endpoint.resourceUrl());
    }

    public Subscription startSubscription(O365ContentType contentType) {
        final Call<Subscription> call = rawRestApi.startSubscription(accessToken(), contentType.apiString());
        Response<Subscription> response = doCall(call, NEVER_STOP);
        // Retrofit gives a null body for unsuccessful responses, so a 3xx or 4xx answer returns
        // null here.
        return response.body();
    }

    public boolean stopSubscription(O365ContentType contentType) {
        final Call<String> call = rawRestApi.stopSubscription(accessToken(), contentType.apiString());
        Response<String> response = doCall(call, NEVER_STOP);
        // False only for 3xx or 4xx answers; 5xx and 1xx answers are retried inside doCall instead
        // of reported.
        return response.isSuccessful();

    }

    public List<Subscription> getSubscriptions() {
        final Call<List<Subscription>> call = rawRestApi.listSubscriptions(accessToken());
        Response<List<Subscription>> response = doCall(call, NEVER_STOP);
        return response.body();
    }

    /**
     * List content available for download from start time to end time. These results will always be transparently
     * paged. The list is not sorted
     *
     * @param contentType type of content to list
     * @param startTime   The start_time parameter is used to return entries from a specified time onwards.
     * @param endTime     The end_time parameter is used to return entries from a specified time backwards.
     * @return a list (not sorted!) of available content
     */
    public List<ContentRecord> listAvailableContent(O365ContentType contentType, @Nullable DateTime startTime, @Nullable DateTime endTime) {
        return listAvailableContent(contentType, startTime, endTime, NEVER_STOP);
    }

    /**
     * List content available for download from start time to end time. These results will always be transparently
     * paged. The list is not sorted. Calls made with this method will be retried using the passed in stopStrategy
     *
     * @param contentType  type of content to list
     * @param startTime    The start_time parameter is used to return entries from a specified time onwards.
     * @param endTime      The end_time parameter is used to return entries from a specified time backwards.
     * @param stopStrategy the StopStrategy to use for any retryable operations
     * @return a list (not sorted!) of available content
     */
    public List<ContentRecord> listAvailableContent(O365ContentType contentType,
                                                    @Nullable DateTime startTime,
                                                    @Nullable DateTime endTime,
                                                    StopStrategy stopStrategy) {

        // validate that both times are given, the start is at most 7 days old
        // and there is a maximum of 24 hours between start and end times
        if (null != startTime || null != endTime) {
            boolean invalid = false;
            String error = null;
            if (null != startTime && null != endTime) {
                // The 7-day limit is measured against the current clock, not against endTime.
                if (startTime.isBefore(DateTime.now().minusDays(7))) {
                    error = "Start time cannot be more than 7 days in the past";
                    invalid = true;
                } else if (startTime.isBefore(endTime.minusHours(24))) {
                    error = "Start time cannot be more than 24 hours before endTime";
                    invalid = true;
                }
            } else {
                error = "Both startTime and endTime must be specified if one is specified";
                invalid = true;
            }

            if (invalid) {
                throw new IllegalArgumentException(error);
            }
        }

        List<ContentRecord> availableRecords = Lists.newArrayList();
        String nextPageToken = null;
        // Pages are requested until the NextPageUri header is missing or empty. Every page is sent
        // with the same times and content type, and only the token changes.
        do {
            final Call<List<ContentRecord>> call = rawRestApi.listAvailableContent(
                    accessToken(),
                    contentType.apiString(),
                    null != startTime ? FORMATTER.print(startTime) : null,
                    null != endTime ? FORMATTER.print(endTime) : null,
                    nextPageToken);
            Response<List<ContentRecord>> response = null;

            response = doCall(call, stopStrategy);
            // A 3xx or 4xx answer has no body; it is reported with its status code.
            if (!response.isSuccessful()) {
                throw new IllegalStateException("O365 content listing failed: " + response.code());
            }
            // Records from every page are appended in arrival order with no deduplication.
            availableRecords.addAll(response.body());

            // parse query params from next page header
            final String nextPageUri = Strings.emptyToNull(response.headers().get("NextPageUri"));

            if (null != nextPageUri) {
                final HttpUrl nextPageHttpUrl = HttpUrl.parse(nextPageUri);
                // we assume that startTime, endTime and contentType do not change across pages
                nextPageToken = nextPageHttpUrl.queryParameter("nextPage");
            } else {
                // no next page, we are done!
                nextPageToken = null;
            }
        } while (null != nextPageToken);

        return availableRecords;
    }

    public List<JsonNode> fetchContent(String contentId) {

        // we do not need paging here
        final Call<List<JsonNode>> call = rawRestApi.fetchContent(accessToken(), contentId);
        Response<List<JsonNode>> response = doCall(call, NEVER_STOP);

        return response.body();
    }

    /**
     * private method that executes "calls" in a retryer. Any exception thrown while executing the call is retried.
     * Because the retryer cannot inspect the http status code of a response, we throw an IOException if the code
     * was >= 500 or an unsuccessful code below 300. Otherwise we return the Response
     *
     * @param theCall      The call to be retried
     * @param stopStrategy StopStrategy for the call
     * @param <T>          the return type of the call
     * @return The retrofit Response from the call
     */
    private <T> Response<T> doCall(Call<T> theCall, StopStrategy stopStrategy) {

        // Every exception is retried, including the IOExceptions thrown below for 5xx and 1xx
        // codes. Waits grow along the Fibonacci sequence.
        Retryer<Response<T>> retryer = RetryerBuilder.<Response<T>>newBuilder()
                .retryIfException()
                .withStopStrategy(stopStrategy)
                .withWaitStrategy(WaitStrategies.fibonacciWait())
                .build();
        try {
            return retryer.call(() -> {
                // A call can be executed only once, so each attempt executes a fresh copy of it.
                final Response<T> response = theCall.clone().execute();
                if (!response.isSuccessful()) {

                    if (response.code() >= 500) {
                        // Reading errorBody() consumes it, so the body cannot be read again later.
                        LOG.warn("Server Error: [{}]", response.errorBody().string());
                        throw new IOException("O365 call failed: " + response.code());
                    } else if (response.code() >= 400) {
                        LOG.warn("Client Error: [{}]", response.errorBody().string());
                        // won't retry
                    } else if (response.code() >= 300) {
                        LOG.warn("Redirect");
                    } else {
                        LOG.warn("Unexpected Error: [{}]", response.errorBody().string());
                        throw new IOException("O365 call unsuccessful: " + response.code());
                    }
                }
                return response;
            });
        } catch (RetryException | ExecutionException e) {
            // Only the message is carried over; the original exception is not attached as the
            // cause.
            throw new RuntimeException("Unable to communicate with O365 servers: " + e.getMessage());
        }
    }

    /**
     * This method should be used to get the access token for the various api calls performed in this class.
     * It requests a new token whenever the current one has expired
     *
     * @return The API Bearer token
     */
    private String accessToken() {
        // A refresh happens only once the expiry instant has passed, so the cached token is reused
        // right up to that instant.
        if (tokenExpiration.before(DateTime.now().toDate())) {
            LOG.debug("O365 authorization token expired, obtaining new token");
            final ClientCredentialParameters parameters = ClientCredentialParameters.builder(authScope).build();
            // join() blocks until the token arrives and rethrows a failure unchecked, so every API
            // method can throw it before its call starts.
            final IAuthenticationResult result = cca.acquireToken(parameters).join();

            doNotUseAccessToken = result.accessToken();
            tokenExpiration = result.expiresOnDate();
        }

        // Example: a token "abc" is sent as "Bearer abc".
        return String.format("Bearer %s", doNotUseAccessToken);
    }
}
