package org.zennoren.enterprise.integrations.gmail;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.assistedinject.Assisted;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;

import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.inputs.codecs.Codec;
import org.zennoren.enterprise.integrations.gcp.GCPCodec;

/**
 * Turns one row of Gmail's log tables (Google's schema for Gmail logs in BigQuery), as the
 * transport hands it on in JSON, into a message: "From: SENDER To: RECIPIENTS Subject: SUBJECT",
 * from message_info.source.address, the addresses of message_info.destination (joined with ", ")
 * and message_info.subject, any of them empty where the row lacks it; its time is
 * event_info.timestamp_usec. The row's other values are fields, flattened as GCPCodec does (for
 * example message_info_subject, event_info_mail_event_type).
 */
public class GmailCodec extends GCPCodec {
    public static final String NAME = "GmailCodec";

    @Inject
    public GmailCodec(@Assisted Configuration configuration, ObjectMapper objectMapper) {
        super(objectMapper, NAME, "gmail", GmailTransport.TIME_COLUMN);
    }

    @Override
    protected String text(JsonNode row) {
        final JsonNode info = row.path("message_info");
        final List<String> recipients = new ArrayList<>();
        info.path("destination").forEach(destination -> recipients.add(destination.path("address").asText()));
        return String.format(Locale.US, "From: %s To: %s Subject: %s", info.path("source").path("address").asText(),
                String.join(", ", recipients), info.path("subject").asText());
    }

    public interface Factory extends Codec.Factory<GmailCodec> {
        @Override
        GmailCodec create(Configuration configuration);

        @Override
        Config getConfig();
    }
}
