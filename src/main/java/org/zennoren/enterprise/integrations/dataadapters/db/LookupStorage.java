package org.zennoren.enterprise.integrations.dataadapters.db;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.Indexes;
import com.mongodb.client.model.ReplaceOneModel;
import com.mongodb.client.model.ReplaceOptions;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.bson.Document;
import org.zennoren.enterprise.integrations.dataadapters.dto.LookupStorageDto;
import org.graylog2.jackson.TypeReferences;
import org.joda.time.DateTime;

/**
 * A data adapter's rows in the host's MongoDB database, in a collection of its own: one document
 * per key with the row's data and the time it was last written.
 */
public class LookupStorage {
    private static final ReplaceOptions UPSERT = new ReplaceOptions().upsert(true);

    private final MongoCollection<Document> collection;
    private final ObjectMapper objectMapper;

    LookupStorage(MongoCollection<Document> collection, ObjectMapper objectMapper) {
        this.collection = collection;
        this.objectMapper = objectMapper;
    }

    public void init() {
        collection.createIndex(Indexes.ascending(LookupStorageDto.FIELD_KEY), new IndexOptions().unique(true));
    }

    public void purgeTable() {
        collection.deleteMany(new Document());
    }

    /**
     * Writes the rows in one batch, replacing a stored row of the same key.
     */
    public void upsert(List<LookupStorageDto> rows) {
        collection.bulkWrite(rows.stream()
                .map(row -> new ReplaceOneModel<>(Filters.eq(LookupStorageDto.FIELD_KEY, row.key()), toDocument(row), UPSERT))
                .collect(Collectors.toList()));
    }

    public void deleteNotUpdatedSince(DateTime updatedAt) {
        collection.deleteMany(Filters.lt(LookupStorageDto.FIELD_UPDATED_AT, updatedAt.toDate()));
    }

    public void tearDown() {
        collection.drop();
    }

    /**
     * The stored data of the key as a map of its fields.
     */
    public Optional<Object> lookup(String key) {
        return Optional.ofNullable(collection.find(Filters.eq(LookupStorageDto.FIELD_KEY, key)).first()).map(document -> document.get(LookupStorageDto.FIELD_DATA));
    }

    private Document toDocument(LookupStorageDto row) {
        return new Document(LookupStorageDto.FIELD_KEY, row.key())
                .append(LookupStorageDto.FIELD_DATA, new Document(objectMapper.convertValue(row.data(), TypeReferences.MAP_STRING_OBJECT)))
                .append(LookupStorageDto.FIELD_UPDATED_AT, row.updatedAt().toDate());
    }
}
