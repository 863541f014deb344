package org.zennoren.events.event;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.joda.time.DateTime;

/**
 * Stand-in for the host server's stored event: its id, the definition that raised it, its message
 * and the time range whose messages led to it.
 */
public class EventDto {
    private final String id;
    private final String eventDefinitionId;
    private final String message;
    private final DateTime timerangeStart;
    private final DateTime timerangeEnd;

    public EventDto(String id, String eventDefinitionId, String message, DateTime timerangeStart, DateTime timerangeEnd) {
        this.id = id;
        this.eventDefinitionId = eventDefinitionId;
        this.message = message;
        this.timerangeStart = timerangeStart;
        this.timerangeEnd = timerangeEnd;
    }

    @JsonProperty("id")
    public String id() {
        return id;
    }

    @JsonProperty("event_definition_id")
    public String eventDefinitionId() {
        return eventDefinitionId;
    }

    @JsonProperty("message")
    public String message() {
        return message;
    }

    @JsonProperty("timerange_start")
    public DateTime timerangeStart() {
        return timerangeStart;
    }

    @JsonProperty("timerange_end")
    public DateTime timerangeEnd() {
        return timerangeEnd;
    }
}
