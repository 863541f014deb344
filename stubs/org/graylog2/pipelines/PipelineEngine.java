package org.graylog2.pipelines;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Singleton;

import org.graylog2.database.NotFoundException;
import org.graylog2.plugin.Message;

/**
 * Stand-in for the host server's processing pipelines: pipelines kept in memory by id, each a list
 * of rules run in order on a message. A rule may change the message; a rule that returns false
 * drops it, and the rules after it do not run.
 */
@Singleton
public class PipelineEngine {
    public interface Rule {
        boolean apply(Message message);
    }

    private final Map<String, List<Rule>> pipelines = new ConcurrentHashMap<>();

    public void savePipeline(String id, List<Rule> rules) {
        pipelines.put(id, List.copyOf(rules));
    }

    /**
     * Runs the pipeline on the message; returns false when one of its rules dropped it.
     */
    public boolean process(String pipelineId, Message message) throws NotFoundException {
        final List<Rule> rules = pipelines.get(pipelineId);
        if (rules == null) {
            throw new NotFoundException("Couldn't find pipeline " + pipelineId);
        }
        for (Rule rule : rules) {
            if (!rule.apply(message)) {
                return false;
            }
        }
        return true;
    }
}
