package org.zennoren.scheduler;

/**
 * Stand-in for the host server's data a scheduled job trigger carries.
 */
public interface JobTriggerData {
}
