package org.graylog2.lookup.events;

/**
 * Stand-in for the host server's event that a data adapter's shared store changed, so other
 * nodes drop what they cached from it.
 */
public final class AdapterSharedStoresUpdated {
    private final String adapterId;

    private AdapterSharedStoresUpdated(String adapterId) {
        this.adapterId = adapterId;
    }

    public static AdapterSharedStoresUpdated create(String adapterId) {
        return new AdapterSharedStoresUpdated(adapterId);
    }

    public String adapterId() {
        return adapterId;
    }
}
