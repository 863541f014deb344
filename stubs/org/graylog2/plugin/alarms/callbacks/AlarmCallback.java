package org.graylog2.plugin.alarms.callbacks;

import java.util.Map;

import org.graylog2.plugin.alarms.AlertCondition;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.configuration.ConfigurationException;
import org.graylog2.plugin.configuration.ConfigurationRequest;
import org.graylog2.plugin.streams.Stream;

/**
 * Stand-in for the host server's alert callback: configured, checked, then called for an alert.
 */
public interface AlarmCallback {
    void initialize(Configuration config);

    void call(Stream stream, AlertCondition.CheckResult result) throws AlarmCallbackException;

    ConfigurationRequest getRequestedConfiguration();

    String getName();

    Map<String, Object> getAttributes();

    void checkConfiguration() throws ConfigurationException;
}
