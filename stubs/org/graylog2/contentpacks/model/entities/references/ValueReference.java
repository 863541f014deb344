package org.graylog2.contentpacks.model.entities.references;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;
import java.util.Objects;

/**
 * Stand-in for the host server's content-pack value: a literal of a type, or a parameter named by
 * its value and resolved from the content pack's parameters.
 */
public class ValueReference {
    public enum Type { STRING, BOOLEAN, INTEGER, PARAMETER }

    private final Type valueType;
    private final Object value;

    @JsonCreator
    private ValueReference(@JsonProperty("@type") Type valueType, @JsonProperty("@value") Object value) {
        this.valueType = valueType;
        this.value = value;
    }

    public static ValueReference of(String value) {
        return new ValueReference(Type.STRING, value);
    }

    public static ValueReference of(boolean value) {
        return new ValueReference(Type.BOOLEAN, value);
    }

    @JsonProperty("@type")
    public Type valueType() {
        return valueType;
    }

    @JsonProperty("@value")
    public Object value() {
        return value;
    }

    private Object resolve(Map<String, ValueReference> parameters) {
        return valueType == Type.PARAMETER ? parameters.get(value.toString()).value() : value;
    }

    /**
     * Turns a literal of any type into a string, whereas Graylog's ValueReference throws
     * IllegalStateException unless the value resolves as a STRING.
     */
    public String asString(Map<String, ValueReference> parameters) {
        return String.valueOf(resolve(parameters));
    }

    public boolean asBoolean(Map<String, ValueReference> parameters) {
        final Object resolved = resolve(parameters);
        return resolved instanceof Boolean ? (Boolean) resolved : Boolean.parseBoolean(String.valueOf(resolved));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ValueReference && valueType == ((ValueReference) o).valueType
                && Objects.equals(value, ((ValueReference) o).value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(valueType, value);
    }
}
