package org.graylog2.plugin.rest;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

/**
 * Stand-in for the host server's result of checking a config: the errors by field.
 */
public class ValidationResult {
    private final Multimap<String, String> errors = ArrayListMultimap.create();

    public void addError(String field, String error) {
        errors.put(field, error);
    }

    public boolean failed() {
        return !errors.isEmpty();
    }

    public Multimap<String, String> getErrors() {
        return errors;
    }
}
