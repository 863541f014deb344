/*
 * Checks how GreyNoiseFullIPClient merges the IP context and RIOT answers into one lookup result,
 * feeding it hand-built OkHttp responses, so no request is ever sent.
 */
package org.zennoren.enterprise.integrations.dataadapters.greynoise;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.zennoren.enterprise.integrations.dataadapters.greynoise.GreyNoiseEndpoints.IP_CONTEXT;
import static org.zennoren.enterprise.integrations.dataadapters.greynoise.GreyNoiseEndpoints.RIOT;

class GreyNoiseFullIPClientTest {
    /**
     * Bodies for the two endpoints, both about the same IP; a key that appears only in one body
     * shows which half reached the result.
     */
    private static final String CONTEXT = "{\"ip\":\"192.0.2.1\",\"seen\":true,\"classification\":\"benign\"}";
    private static final String IN_RIOT = "{\"ip\":\"192.0.2.1\",\"riot\":true,\"name\":\"Example\"}";

    private final GreyNoiseFullIPClient client = new GreyNoiseFullIPClient(new OkHttpClient());

    /**
     * Builds a response tied to the request the client makes for that endpoint with the key "key".
     * Only the status code and the body change between cases.
     */
    private Response response(GreyNoiseEndpoints endpoint, int code, String body) {
        return new Response.Builder()
                .request(client.buildAPIRequest(endpoint, "key", "192.0.2.1"))
                .protocol(Protocol.HTTP_1_1).code(code).message("answer")
                .body(ResponseBody.create(body, MediaType.get("application/json")))
                .build();
    }

    @Test
    void onlyAHalfThatAnsweredAndParsedGivesFields() {
        // A body that fails to parse leaves the other half's fields.
        assertThat(client.populateLookupResult(response(IP_CONTEXT, 200, "<html>"), response(RIOT, 200, IN_RIOT)).multiValue())
                .containsEntry("name", "Example").doesNotContainKey("seen");
        // A RIOT body cut short after "{" fails to parse, yet the IP context fields are kept.
        assertThat(client.populateLookupResult(response(IP_CONTEXT, 200, CONTEXT), response(RIOT, 200, "{")).multiValue())
                .containsEntry("classification", "benign").doesNotContainKey("riot");
        // A RIOT failure other than 404 is not read; a failed IP context is not read either.
        assertThat(client.populateLookupResult(response(IP_CONTEXT, 200, CONTEXT), response(RIOT, 429, IN_RIOT)).multiValue())
                .containsEntry("seen", true).doesNotContainKey("riot");
        // A 500 from the IP context drops its fields while RIOT's stay.
        assertThat(client.populateLookupResult(response(IP_CONTEXT, 500, CONTEXT), response(RIOT, 200, IN_RIOT)).multiValue())
                .containsEntry("riot", true).doesNotContainKey("seen");
    }
}
