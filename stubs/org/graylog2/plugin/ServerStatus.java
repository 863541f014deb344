package org.graylog2.plugin;

/**
 * Stand-in for the host server's status of the running node.
 */
public class ServerStatus {
}
