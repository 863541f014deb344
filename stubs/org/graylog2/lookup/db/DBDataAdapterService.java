package org.graylog2.lookup.db;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Singleton;

/**
 * Stand-in for the host server's store of the data adapters users created: it keeps each
 * adapter's name by its id until the adapter is deleted.
 */
@Singleton
public class DBDataAdapterService {
    private final Map<String, String> namesById = new ConcurrentHashMap<>();

    public void save(String id, String name) {
        namesById.put(id, name);
    }

    public void delete(String id) {
        namesById.remove(id);
    }

    public Optional<String> get(String id) {
        return Optional.ofNullable(namesById.get(id));
    }
}
