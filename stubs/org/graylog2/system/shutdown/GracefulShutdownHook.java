package org.graylog2.system.shutdown;

/**
 * Stand-in for the host server's hook run when the server shuts down.
 */
public interface GracefulShutdownHook {
    void doGracefulShutdown() throws Exception;
}
