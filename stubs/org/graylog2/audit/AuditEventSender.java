package org.graylog2.audit;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the host server's audit log: it records and logs each audited action with its
 * type and whether it succeeded.
 */
@Singleton
public class AuditEventSender {
    private static final Logger LOG = LoggerFactory.getLogger(AuditEventSender.class);
    private final List<String> recorded = new CopyOnWriteArrayList<>();

    public void success(String type) {
        record(type, "success");
    }

    public void failure(String type) {
        record(type, "failure");
    }

    private void record(String type, String outcome) {
        LOG.info("Audit event [{}]: {}", type, outcome);
        recorded.add(type + ":" + outcome);
    }

    public List<String> recorded() {
        return recorded;
    }
}
