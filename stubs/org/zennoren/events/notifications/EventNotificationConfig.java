package org.zennoren.events.notifications;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import org.graylog2.contentpacks.EntityDescriptorIds;
import org.graylog2.plugin.rest.ValidationResult;
import org.zennoren.events.contentpack.entities.EventNotificationConfigEntity;
import org.zennoren.events.event.EventDto;
import org.zennoren.scheduler.JobTriggerData;

/**
 * Stand-in for the host server's settings of an event notification, told apart by their type.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type", visible = true)
public interface EventNotificationConfig {
    @JsonProperty("type")
    String type();

    JobTriggerData toJobTriggerData(EventDto dto);

    ValidationResult validate();

    EventNotificationConfigEntity toContentPackEntity(EntityDescriptorIds entityDescriptorIds);

    interface Builder<SELF> {
        @JsonProperty("type")
        SELF type(String type);
    }
}
