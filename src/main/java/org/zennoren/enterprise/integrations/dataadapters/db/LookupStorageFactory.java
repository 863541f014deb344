/*
 * Maps each lookup data adapter to a LookupStorage over its own MongoDB collection, with every
 * storage sharing one database and one ObjectMapper.
 */
package org.zennoren.enterprise.integrations.dataadapters.db;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.client.MongoDatabase;

import java.util.Locale;

import javax.inject.Inject;

import org.graylog2.plugin.lookup.LookupDataAdapter;

/**
 * Gives each data adapter the storage of its rows, a collection named after the adapter's id.
 */
public class LookupStorageFactory {
    private static final String COLLECTION_NAME_FORMAT = "lookup_storage_%s";

    private final MongoDatabase database;
    private final ObjectMapper objectMapper;

    @Inject
    public LookupStorageFactory(MongoDatabase database, ObjectMapper objectMapper) {
        this.database = database;
        this.objectMapper = objectMapper;
    }

    public LookupStorage getStorage(LookupDataAdapter adapter) {
        // Builds a new LookupStorage on each call, always over the same collection for the same
        // id; id "a1" gives "lookup_storage_a1", and Locale.US keeps the formatting independent of
        // the default locale.
        return new LookupStorage(database.getCollection(String.format(Locale.US, COLLECTION_NAME_FORMAT, adapter.id())), objectMapper);
    }
}
