/*
 * Serializes the message's whole field map into one JSON object string with the injected Jackson
 * mapper and stores that string as the event's output.
 */
package org.zennoren.enterprise.integrations.outputs.journaled.common.transformers;

import com.fasterxml.jackson.databind.ObjectMapper;

import javax.inject.Inject;

import org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.output.GraylogMessageEvent;

/**
 * Sends all fields of the message as one JSON object.
 */
public class JSONTransformer extends AbstractOutputTransformer {
    public static final String NAME = "JSON";

    private final ObjectMapper objectMapper;

    @Inject
    public JSONTransformer(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void transform(GraylogMessageEvent event) throws Exception {
        // If the mapper cannot serialize a field value, writeValueAsString throws and the
        // exception leaves transform. setOutputString is then never reached, so that event gets no
        // output string.
        event.setOutputString(objectMapper.writeValueAsString(event.getMessage().getFields()));
    }
}
