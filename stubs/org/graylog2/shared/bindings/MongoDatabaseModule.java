package org.graylog2.shared.bindings;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.util.Locale;

/**
 * Stand-in for the host server's database: it starts a MongoDB-protocol server with an in-memory
 * backend on a free loopback port and hands out the host's database on it through the MongoDB
 * driver. Whoever ends the host closes the client and shuts the server down.
 */
public class MongoDatabaseModule extends AbstractModule {
    public static final String DATABASE_NAME = "host";

    @Provides
    @Singleton
    MongoServer mongoServer() {
        final MongoServer server = new MongoServer(new MemoryBackend());
        server.bind("127.0.0.1", 0);
        return server;
    }

    @Provides
    @Singleton
    MongoClient mongoClient(MongoServer server) {
        return MongoClients.create(String.format(Locale.US, "mongodb://127.0.0.1:%d", server.getLocalAddress().getPort()));
    }

    @Provides
    @Singleton
    MongoDatabase mongoDatabase(MongoClient client) {
        return client.getDatabase(DATABASE_NAME);
    }
}
