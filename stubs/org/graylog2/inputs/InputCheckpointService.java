package org.graylog2.inputs;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Optional;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.graylog2.plugin.inputs.InputCheckpoint;

/**
 * Stand-in for the host server's store of input checkpoints: each input's last checkpoint is kept
 * as JSON, written with the host's object mapper (so under its registered type name), in a file
 * named by the input's id under the data directory. It outlives the input, so a restarted input
 * with the same id finds it.
 */
@Singleton
public class InputCheckpointService {
    private final Path directory;
    private final ObjectMapper objectMapper;

    @Inject
    public InputCheckpointService(@Named("data_dir") Path dataDirectory, ObjectMapper objectMapper) {
        this.directory = dataDirectory.resolve("input-checkpoints");
        this.objectMapper = objectMapper;
    }

    public <T extends InputCheckpoint> Optional<T> get(String inputId, Class<T> type) {
        final Path file = directory.resolve(inputId + ".json");
        try {
            return Files.exists(file)
                    ? Optional.of(objectMapper.readValue(file.toFile(), InputCheckpoint.class)).filter(type::isInstance).map(type::cast)
                    : Optional.empty();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void save(String inputId, InputCheckpoint checkpoint) {
        try {
            Files.createDirectories(directory);
            final Path temp = directory.resolve(inputId + ".json.tmp");
            objectMapper.writeValue(temp.toFile(), checkpoint);
            Files.move(temp, directory.resolve(inputId + ".json"), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
