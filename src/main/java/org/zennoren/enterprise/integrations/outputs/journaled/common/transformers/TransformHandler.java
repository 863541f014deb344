/*
 * Picks one output transformer at construction by matching the configured name against the getName
 * of each transformer in the injected set. It then applies that transformer to each event the
 * earlier stage did not mark as filtered out. Config offers the same injected set as a dropdown,
 * so the names a user can choose are exactly the names the constructor can find. JSON is the
 * default, both in the dropdown and when the setting is missing.
 */
package org.zennoren.enterprise.integrations.outputs.journaled.common.transformers;

import com.google.inject.assistedinject.Assisted;
import com.lmax.disruptor.WorkHandler;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.inject.Inject;

import org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.output.GraylogMessageEvent;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.configuration.ConfigurationRequest;
import org.graylog2.plugin.configuration.fields.ConfigurationField;
import org.graylog2.plugin.configuration.fields.DropdownField;

/**
 * Sender-ring stage that sets each event's output string with the transformer the output's
 * settings choose from the injected set. Filtered events are not transformed.
 */
public class TransformHandler implements WorkHandler<GraylogMessageEvent> {
    static final String CK_TRANSFORMER = "output_transformer";

    /**
     * The field is final, so choosing a different transformer needs a new handler instance.
     */
    private final AbstractOutputTransformer transformer;

    @Inject
    public TransformHandler(@Assisted Configuration configuration, Set<AbstractOutputTransformer> transformers) {
        // A missing setting falls back to the JSON name. A name that matches no transformer fails
        // construction with IllegalArgumentException instead of failing on each event. If two
        // transformers report the same name, findFirst takes whichever the set yields first.
        final String name = configuration.getString(CK_TRANSFORMER, JSONTransformer.NAME);
        this.transformer = transformers.stream()
                .filter(t -> t.getName().equals(name))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException(
                        String.format(Locale.US, "Unknown output transformer [%s]", name)));
    }

    @Override
    public void onEvent(GraylogMessageEvent event) throws Exception {
        // Filtered events are skipped and keep no output string. An exception from the
        // transformer, such as a JSON serialization failure, propagates out of onEvent.
        if (!event.getFilterOut()) {
            transformer.transform(event);
        }
    }

    public static class Config extends AbstractOutputTransformer.Config {
        private final Set<AbstractOutputTransformer> transformers;

        @Inject
        public Config(Set<AbstractOutputTransformer> transformers) {
            this.transformers = transformers;
        }

        @Override
        public ConfigurationRequest getRequestedConfiguration() {
            final ConfigurationRequest cr = super.getRequestedConfiguration();
            // The TreeMap sorts the dropdown entries by name and merges duplicate names into one
            // entry. Each entry uses the transformer name as both key and label, and the key is
            // the value the constructor later matches.
            final Map<String, String> names = new TreeMap<>();
            transformers.forEach(t -> names.put(t.getName(), t.getName()));
            cr.addField(new DropdownField(
                    CK_TRANSFORMER,
                    "Output Transformer",
                    JSONTransformer.NAME,
                    names,
                    "How each message is turned into the text that is sent",
                    ConfigurationField.Optional.NOT_OPTIONAL));
            return cr;
        }
    }
}
