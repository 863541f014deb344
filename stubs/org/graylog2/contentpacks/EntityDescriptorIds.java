package org.graylog2.contentpacks;

/**
 * Stand-in for the host server's map of content-pack entity ids.
 */
public class EntityDescriptorIds {
}
