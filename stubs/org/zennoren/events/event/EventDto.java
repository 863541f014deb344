package org.zennoren.events.event;

/**
 * Stand-in for the host server's stored event.
 */
public class EventDto {
}
