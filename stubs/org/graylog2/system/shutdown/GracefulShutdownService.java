package org.graylog2.system.shutdown;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the host server's shutdown service: it keeps the registered hooks and runs them
 * when the server shuts down.
 */
@Singleton
public class GracefulShutdownService {
    private static final Logger LOG = LoggerFactory.getLogger(GracefulShutdownService.class);
    private final Set<GracefulShutdownHook> hooks = new CopyOnWriteArraySet<>();

    public void register(GracefulShutdownHook hook) {
        // The host server rejects a null hook and any registration once shutdown has begun; this
        // stub accepts both.
        hooks.add(hook);
    }

    public void unregister(GracefulShutdownHook hook) {
        hooks.remove(hook);
    }

    public Set<GracefulShutdownHook> getHooks() {
        return hooks;
    }

    public void shutdown() {
        for (GracefulShutdownHook hook : hooks) {
            try {
                hook.doGracefulShutdown();
            } catch (Exception e) {
                LOG.error("Shutdown hook {} failed", hook, e);
            }
        }
        hooks.clear();
    }
}
