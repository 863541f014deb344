/*
 * Looks up one IP address against the GreyNoise IP-context and RIOT endpoints and merges both JSON
 * replies into a single multi-value LookupResult. getLookupResult builds both requests with
 * buildAPIRequest, runs them synchronously one after the other and hands both responses to
 * populateLookupResult. That method parses each body with the shared ObjectMapper and lets the two
 * populate methods write keys into one map. Both write "ip", and both can write "category", so the
 * RIOT value, written second, replaces the IP-context one. Lists and sets are stored as their
 * toString text.
 */
package org.zennoren.enterprise.integrations.dataadapters.greynoise;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.zennoren.enterprise.integrations.dataadapters.greynoise.response.IPContextResponse;
import org.zennoren.enterprise.integrations.dataadapters.greynoise.response.Metadata;
import org.zennoren.enterprise.integrations.dataadapters.greynoise.response.RIOTResponse;
import org.zennoren.enterprise.integrations.dataadapters.greynoise.response.RawData;
import org.graylog2.plugin.Version;
import org.graylog2.plugin.lookup.LookupResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GreyNoiseFullIPClient {
    private static final Logger LOG = LoggerFactory.getLogger(GreyNoiseFullIPClient.class);
    /**
     * Built once when the class loads, from the plugin version on the classpath, and sent with
     * every request.
     */
    private static final String userAgent = String.format("Graylog Enterprise/%s", Version.CURRENT_CLASSPATH);
    private static final ObjectMapper mapper = new ObjectMapper();
    /**
     * Used when a list field is null, so the key is still present and reads the same as an empty
     * list's toString.
     */
    private static final String EMPTY_ARRAY_STR = "[]";

    private final OkHttpClient okHttpClient;

    @Inject
    public GreyNoiseFullIPClient(final OkHttpClient okHttpClient) {
        this.okHttpClient = okHttpClient;
    }

    /**
     * Both responses are closed by try-with-resources, even when only the first was opened before
     * the second call threw. Any exception from the calls, or one escaping populateLookupResult,
     * is logged and turned into LookupResult.withError() instead of being thrown.
     */
    LookupResult getLookupResult(String ip, String apiToken) {
        final var ipContextRequest = buildAPIRequest(GreyNoiseEndpoints.IP_CONTEXT, apiToken, ip);
        final var riotRequest = buildAPIRequest(GreyNoiseEndpoints.RIOT, apiToken, ip);

        try (final var ipContextResponse = okHttpClient.newCall(ipContextRequest).execute();
             final var riotResponse = okHttpClient.newCall(riotRequest).execute()) {

            return populateLookupResult(ipContextResponse, riotResponse);
        } catch (Exception e) {
            LOG.error("An error occurred while retrieving lookup result for IP address {} [{}]", ip, e.toString());
        }

        return LookupResult.withError();
    }

    LookupResult populateLookupResult(final Response ipContextResponse, final Response riotResponse) {
        // An empty result comes only when both calls fail. A RIOT 404 counts as failure here, so
        // IP-context failure plus RIOT 404 still returns empty.
        if (!ipContextResponse.isSuccessful() && !riotResponse.isSuccessful()) {
            return LookupResult.empty();
        }

        final var map = Maps.<Object, Object>newHashMap();

        // A parse failure on one endpoint is logged and drops only that endpoint's keys, and the
        // other endpoint's keys are still returned.
        if (ipContextResponse.isSuccessful()) {
            try {
                if (ipContextResponse.body() != null) {
                    final var ipContextResponseObj = mapper.readValue(ipContextResponse.body().string(), IPContextResponse.class);
                    populateLookupWithIPContext(map, ipContextResponseObj);
                } else {
                    LOG.warn("Call to GreyNoise IP Context endpoint returned null body");
                }
            } catch (IOException e) {
                LOG.error("An error occurred while parsing Lookup result [{}]", e.toString());
            }
        }

        // A 404 from RIOT is still parsed as a RIOTResponse, so its body can add ip and riot keys
        // next to successful IP-context data.
        if (riotResponse.isSuccessful() || riotResponse.code() == 404) {
            try {
                if (riotResponse.body() != null) {
                    final var riotResponseObj = mapper.readValue(riotResponse.body().string(), RIOTResponse.class);
                    populateLookupWithRiot(map, riotResponseObj);
                } else {
                    LOG.warn("Call to GreyNoise RIOT endpoint returned null body");
                }
            } catch (IOException e) {
                LOG.error("An error occurred while parsing Lookup result [{}]", e.toString());
            }
        }

        return LookupResult.withoutTTL().multiValue(map).build();
    }

    /**
     * When riot is false the map gets only ip and riot from this response.
     */
    void populateLookupWithRiot(Map<Object, Object> map, RIOTResponse response) {
        map.put("ip", response.ip());
        map.put("riot", response.riot());

        if (response.riot()) {
            map.put("category", response.category());
            map.put("name", response.name());
            map.put("description", response.description());
            map.put("explanation", response.explanation());
            map.put("last_updated", response.lastUpdated());
            map.put("logo_url", response.logoUrl());
            map.put("reference", response.reference());
            map.put("trust_level", response.trustLevel());
        }
    }

    void populateLookupWithIPContext(Map<Object, Object> map, IPContextResponse response) {
        map.put("ip", response.ip());
        map.put("seen", response.seen());

        // An IP that was not seen contributes only ip and seen, and all metadata and raw data are
        // skipped.
        if (response.seen()) {
            map.put("classification", response.classification());
            map.put("first_seen", response.firstSeen());
            map.put("last_seen", response.lastSeen());
            map.put("actor", response.actor());
            map.put("spoofable", response.spoofable());
            map.put("vpn", response.vpn());
            map.put("bot", response.bot());
            map.put("vpn_service", response.vpnService());
            map.put("tags", response.tags() != null ? response.tags().toString() : EMPTY_ARRAY_STR);
            map.put("cve", response.cve() != null ? response.cve().toString() : EMPTY_ARRAY_STR);

            final Metadata metadata = response.metadata();
            if (metadata != null) {
                map.put("country", metadata.country());
                map.put("country_code", metadata.countryCode());
                map.put("city", metadata.city());
                map.put("organization", metadata.organization());
                map.put("rdns", metadata.rdns());
                map.put("asn", metadata.asn());
                map.put("tor", metadata.tor());
                map.put("category", metadata.category());
                map.put("os", metadata.os());
                map.put("region", metadata.region());
            }

            final RawData rawData = response.rawData();
            if (rawData != null) {
                final List<RawData.Scan> scans = rawData.scan();
                if (scans != null) {
                    // LinkedHashSet keeps first-seen order and drops duplicates. For example,
                    // scans (80,tcp), (443,tcp), (53,udp), (80,tcp) give scan_ports "[80, 443,
                    // 53]", scan_protocols "[tcp, udp]", scan_tcp "[80, 443]" and scan_udp "[53]".
                    final Set<Integer> ports = new LinkedHashSet<>();
                    final Set<String> protocols = new LinkedHashSet<>();
                    // A HashMap is enough here because each protocol's ports land under their own
                    // scan_ key, so the order of iteration does not change the result.
                    final Map<String, LinkedHashSet<Integer>> protocolsAndPorts = new HashMap<>();
                    scans.forEach(scan -> {
                        final int port = scan.port();
                        final String protocol = scan.protocol();

                        ports.add(port);
                        protocols.add(protocol);

                        protocolsAndPorts.computeIfAbsent(protocol, key -> new LinkedHashSet<>()).add(port);
                    });

                    map.put("scan_ports", ports.toString());
                    map.put("scan_protocols", protocols.toString());
                    protocolsAndPorts.forEach((protocol, portsSet) ->
                            // So that we have a corresponding map entry output for each scanned protocol
                            map.put("scan_" + protocol, portsSet.toString())
                    );

                }

                final RawData.Web web = rawData.web();
                if (web != null) {
                    final List<String> paths = web.paths();
                    map.put("paths", paths != null ? paths.toString() : EMPTY_ARRAY_STR);

                    final List<String> userAgents = web.userAgents();
                    map.put("useragents", userAgents != null ? userAgents.toString() : EMPTY_ARRAY_STR);
                }

                final List<RawData.JA3> ja3List = rawData.ja3();
                if (ja3List != null) {
                    // Ports and fingerprints are collected separately and deduplicated, so the
                    // link between a fingerprint and its port is not kept in the output.
                    final Set<Integer> ja3Ports = new LinkedHashSet<>();
                    final Set<String> fingerprints = new LinkedHashSet<>();
                    ja3List.forEach(ja3 -> {
                        ja3Ports.add(ja3.port());
                        fingerprints.add(ja3.fingerprint());
                    });

                    map.put("ja3_ports", ja3Ports.toString());
                    map.put("ja3_fingerprints", fingerprints.toString());
                }

                final List<RawData.HASSH> hasshList = rawData.hassh();
                if (hasshList != null) {
                    final Set<Integer> hasshPorts = new LinkedHashSet<>();
                    final Set<String> fingerprints = new LinkedHashSet<>();
                    hasshList.forEach(hassh -> {
                        hasshPorts.add(hassh.port());
                        fingerprints.add(hassh.fingerprint());
                    });

                    map.put("hassh_ports", hasshPorts.toString());
                    map.put("hassh_fingerprints", fingerprints.toString());
                }
            }
        }
    }

    private String buildGreyNoiseURL(GreyNoiseEndpoints endpoint, String ip) {
        // Plain concatenation: the endpoint's url() must supply any trailing separator, and the IP
        // is appended without escaping.
        return endpoint.url() + ip;
    }

    /**
     * The API key goes in a "key" header. GET is given a null body, which OkHttp requires for that
     * method.
     */
    Request buildAPIRequest(GreyNoiseEndpoints endpointType, String apiKey, String ip) {
        return new Request.Builder()
                .method("GET", null)
                .addHeader("Accept", "application/json")
                .addHeader("key", apiKey)
                .addHeader("User-Agent", userAgent)
                .url(buildGreyNoiseURL(endpointType, ip))
                .build();
    }
}
