package org.graylog2.plugin.inputs;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * Stand-in for the host server's base type of an input's checkpoint: the host keeps it as JSON,
 * told apart by the type name the plug-in registered for it.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
public interface InputCheckpoint {
}
