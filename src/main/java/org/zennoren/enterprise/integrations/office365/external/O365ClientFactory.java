package org.zennoren.enterprise.integrations.office365.external;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.microsoft.aad.msal4j.ClientCredentialFactory;
import com.microsoft.aad.msal4j.ConfidentialClientApplication;

import java.net.MalformedURLException;
import java.util.Locale;

import javax.inject.Inject;

import okhttp3.OkHttpClient;

import org.zennoren.enterprise.integrations.office365.external.model.O365Endpoints;

import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * Builds an O365Client for a tenant's app registration: an MSAL confidential client that gets
 * tokens from the tenant's Microsoft login authority with the client secret, and the management
 * API on the host's HTTP client. Each call builds a new client.
 */
public class O365ClientFactory {
    private final OkHttpClient httpClient;
    private final ObjectMapper objectMapper;

    @Inject
    public O365ClientFactory(OkHttpClient httpClient, ObjectMapper objectMapper) {
        this.httpClient = httpClient;
        this.objectMapper = objectMapper;
    }

    public O365Client create(String tenantId, String clientId, String clientSecret, O365Endpoints endpoint) {
        // The US government plans sign in at Microsoft's US government cloud.
        final String loginHost = endpoint == O365Endpoints.ENTERPRISE ? "login.microsoftonline.com" : "login.microsoftonline.us";
        final ConfidentialClientApplication cca;
        try {
            cca = ConfidentialClientApplication.builder(clientId, ClientCredentialFactory.createFromSecret(clientSecret))
                    .authority(String.format(Locale.US, "https://%s/%s/", loginHost, tenantId))
                    .build();
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(String.format(Locale.US, "Invalid tenant id %s", tenantId), e);
        }
        final RawO365ManagementApi api = new Retrofit.Builder()
                .baseUrl(endpoint.tenantUrl(tenantId))
                .client(httpClient)
                // Strings (the empty answer to a stop) are read as text, everything else as JSON.
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(JacksonConverterFactory.create(objectMapper))
                .build()
                .create(RawO365ManagementApi.class);
        return new O365Client(endpoint, cca, api);
    }
}
