/*
 * Declares the audit event type strings for starting and stopping an O365 subscription and reports
 * them to the server as one fixed set.
 */
package org.zennoren.enterprise.integrations.audit;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.graylog2.plugin.audit.PluginAuditEventTypes;

/**
 * The audit event types the plug-in's REST resources emit.
 */
public class EnterpriseIntegrationsAuditEventTypes implements PluginAuditEventTypes {
    private static final String NAMESPACE = "enterprise_integrations:";

    public static final String O365_SUBSCRIPTION_START = NAMESPACE + "o365_subscription:start";
    public static final String O365_SUBSCRIPTION_STOP = NAMESPACE + "o365_subscription:stop";

    /**
     * A new type constant also has to be added to this set, or the server is never told about it.
     */
    private static final Set<String> EVENT_TYPES = ImmutableSet.of(O365_SUBSCRIPTION_START, O365_SUBSCRIPTION_STOP);

    @Override
    public Set<String> auditEventTypes() {
        return EVENT_TYPES;
    }
}
