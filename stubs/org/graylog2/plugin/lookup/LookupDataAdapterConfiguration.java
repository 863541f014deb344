package org.graylog2.plugin.lookup;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * Stand-in for the host server's settings of a lookup data adapter, told apart by their type.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type", visible = true)
public interface LookupDataAdapterConfiguration {
    String type();
}
