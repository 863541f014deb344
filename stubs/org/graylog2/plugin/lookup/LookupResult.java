package org.graylog2.plugin.lookup;

import java.util.Collections;
import java.util.Map;

/**
 * Stand-in for the host server's answer to a lookup: a single value, a map of values, or neither;
 * an error answer carries no values.
 */
public class LookupResult {
    private final Object singleValue;
    private final Map<Object, Object> multiValue;
    private final boolean hasError;

    private LookupResult(Object singleValue, Map<Object, Object> multiValue, boolean hasError) {
        this.singleValue = singleValue;
        this.multiValue = multiValue == null ? Collections.emptyMap() : multiValue;
        this.hasError = hasError;
    }

    public static LookupResult empty() {
        return new LookupResult(null, null, false);
    }

    public static LookupResult withError() {
        return new LookupResult(null, null, true);
    }

    public static LookupResult multi(Object singleValue, Map<Object, Object> multiValue) {
        return new LookupResult(singleValue, multiValue, false);
    }

    /**
     * The host's result also carries a cache TTL, which this stub leaves out.
     */
    public static Builder withoutTTL() {
        return new Builder();
    }

    public Object singleValue() {
        return singleValue;
    }

    public Map<Object, Object> multiValue() {
        return multiValue;
    }

    public boolean isEmpty() {
        return singleValue == null && multiValue.isEmpty();
    }

    public boolean hasError() {
        return hasError;
    }

    @Override
    public String toString() {
        return hasError ? "error" : "single=" + singleValue + " multi=" + multiValue;
    }

    public static class Builder {
        private Map<Object, Object> multiValue;

        public Builder multiValue(Map<Object, Object> multiValue) {
            this.multiValue = multiValue;
            return this;
        }

        public LookupResult build() {
            return new LookupResult(null, multiValue, false);
        }
    }
}
