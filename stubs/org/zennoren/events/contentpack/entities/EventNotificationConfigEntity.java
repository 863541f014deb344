package org.zennoren.events.contentpack.entities;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import org.graylog2.contentpacks.model.entities.EntityDescriptor;
import org.graylog2.contentpacks.model.entities.references.ValueReference;
import org.zennoren.events.notifications.EventNotificationConfig;

/**
 * Stand-in for the host server's content-pack form of a notification config.
 */
public interface EventNotificationConfigEntity {
    @JsonProperty("type")
    String type();

    EventNotificationConfig toNativeEntity(Map<String, ValueReference> parameters, Map<EntityDescriptor, Object> nativeEntities);

    interface Builder<SELF> {
        @JsonProperty("type")
        SELF type(String type);
    }
}
