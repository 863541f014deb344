package org.zennoren.enterprise.integrations.office365.external;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import org.zennoren.enterprise.integrations.office365.external.model.ContentRecord;
import org.zennoren.enterprise.integrations.office365.external.model.Subscription;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The Office 365 Management Activity API calls the client makes, relative to a tenant's feed URL
 * (O365Endpoints.tenantUrl). Every call carries the bearer token in the Authorization header.
 */
public interface RawO365ManagementApi {
    @POST("subscriptions/start")
    Call<Subscription> startSubscription(@Header("Authorization") String authorization,
                                         @Query("contentType") String contentType);

    /**
     * Office 365 answers a stop with an empty body.
     */
    @POST("subscriptions/stop")
    Call<String> stopSubscription(@Header("Authorization") String authorization,
                                  @Query("contentType") String contentType);

    @GET("subscriptions/list")
    Call<List<Subscription>> listSubscriptions(@Header("Authorization") String authorization);

    /**
     * Null times and page token are left out of the query; the next page's token comes from the
     * NextPageUri header of the page before.
     */
    @GET("subscriptions/content")
    Call<List<ContentRecord>> listAvailableContent(@Header("Authorization") String authorization,
                                                   @Query("contentType") String contentType,
                                                   @Query("startTime") String startTime,
                                                   @Query("endTime") String endTime,
                                                   @Query("nextPage") String nextPage);

    @GET("audit/{contentId}")
    Call<List<JsonNode>> fetchContent(@Header("Authorization") String authorization,
                                      @Path("contentId") String contentId);
}
