package org.graylog2.plugin.audit;

import java.util.Set;

/**
 * Stand-in for the host server's set of audit event types a plug-in declares.
 */
public interface PluginAuditEventTypes {
    Set<String> auditEventTypes();
}
