package org.graylog2.lookup.adapters;

/**
 * Stand-in for the host server's context handed to a data adapter config's validation.
 */
public class LookupDataAdapterValidationContext {
}
