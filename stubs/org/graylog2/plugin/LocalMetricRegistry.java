package org.graylog2.plugin;

import com.codahale.metrics.MetricRegistry;

/**
 * Stand-in for the host server's metric registry local to one component.
 */
public class LocalMetricRegistry extends MetricRegistry {
}
