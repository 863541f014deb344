package org.zennoren.events.notifications;

import org.zennoren.events.event.EventDto;
import org.zennoren.scheduler.JobTriggerData;

/**
 * Stand-in for the host server's job that runs a notification for an event.
 */
public class EventNotificationExecutionJob {
    public static class Data implements JobTriggerData {
        private final EventDto eventDto;

        private Data(EventDto eventDto) {
            this.eventDto = eventDto;
        }

        public EventDto eventDto() {
            return eventDto;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static class Builder {
            private EventDto eventDto;

            public Builder eventDto(EventDto eventDto) {
                this.eventDto = eventDto;
                return this;
            }

            public Data build() {
                return new Data(eventDto);
            }
        }
    }
}
