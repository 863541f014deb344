package org.graylog2.plugin.lookup;

import com.google.inject.assistedinject.Assisted;

/**
 * Stand-in for the host server's lookup data adapter, created with a user's settings through its
 * factory.
 */
public abstract class LookupDataAdapter {
    public interface Factory<T extends LookupDataAdapter> {
        T create(@Assisted("id") String id, @Assisted("name") String name, LookupDataAdapterConfiguration configuration);

        Descriptor getDescriptor();
    }

    public abstract static class Descriptor<C extends LookupDataAdapterConfiguration> {
        private final String type;
        private final Class<C> configClass;

        public Descriptor(String type, Class<C> configClass) {
            this.type = type;
            this.configClass = configClass;
        }

        public String getType() {
            return type;
        }

        public Class<C> getConfigClass() {
            return configClass;
        }
    }
}
