package org.graylog2.database;

/**
 * Stand-in for the host server's exception of a stored object that does not exist.
 */
public class NotFoundException extends Exception {
    public NotFoundException(String message) {
        super(message);
    }
}
