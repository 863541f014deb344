package org.graylog2.streams;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Singleton;

import org.graylog2.database.NotFoundException;
import org.graylog2.plugin.streams.Output;

/**
 * Stand-in for the host server's store of output definitions, kept in memory.
 */
@Singleton
public class OutputService {
    /**
     * Outputs live only in this map, so they are lost when the process ends, unlike the host
     * server's store, which keeps them in its database.
     */
    private final Map<String, Output> outputs = new ConcurrentHashMap<>();

    public Output create(Output output) {
        outputs.put(output.getId(), output);
        return output;
    }

    public Output load(String id) throws NotFoundException {
        final Output output = outputs.get(id);
        if (output == null) {
            throw new NotFoundException("Couldn't find output " + id);
        }
        return output;
    }
}
