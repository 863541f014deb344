package org.graylog2.contentpacks.model.entities;

/**
 * Stand-in for the host server's descriptor of a content-pack entity.
 */
public class EntityDescriptor {
}
