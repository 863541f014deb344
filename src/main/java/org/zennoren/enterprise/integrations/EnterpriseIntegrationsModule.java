/*
 * Registers this plugin's Guice bindings: the configuration bean, lookup data adapters, REST
 * resources, audit event types, alarm callbacks, notifications, message inputs with their codecs
 * and transports, journaled outputs and named scheduled executors. configure() first runs the
 * server-only group, which returns at once when the graylog.forwarder system property is true. It
 * then runs the universal group, which applies on servers and forwarders alike. Inside the
 * server-only group, the callback, notification, outputs and transformer registrations are also
 * skipped when isCloud() is true. Each journaled output goes through addJournalMessageOutput,
 * which pairs the output with assisted-inject factories for its journal reader and sender buffer.
 */
package org.zennoren.enterprise.integrations;

import com.google.common.collect.ImmutableSet;
import com.google.inject.Provides;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.google.inject.multibindings.Multibinder;
import com.google.inject.name.Named;

import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.zennoren.enterprise.integrations.alarmcallbacks.script.ScriptAlarmCallback;
import org.zennoren.enterprise.integrations.audit.EnterpriseIntegrationsAuditEventTypes;
import org.zennoren.enterprise.integrations.configuration.EnterpriseIntegrationsPluginConfiguration;
import org.zennoren.enterprise.integrations.dataadapters.LDAPDataAdapter;
import org.zennoren.enterprise.integrations.dataadapters.abusech.threatfox.ThreatFoxDataAdapter;
import org.zennoren.enterprise.integrations.dataadapters.abusech.urlhaus.URLhausDataAdapter;
import org.zennoren.enterprise.integrations.dataadapters.greynoise.GreyNoiseFullIPDataAdapter;
import org.zennoren.enterprise.integrations.gcp.GCPCheckPoints;
import org.zennoren.enterprise.integrations.gcp.GCPCodec;
import org.zennoren.enterprise.integrations.gcp.GCPInput;
import org.zennoren.enterprise.integrations.gcp.GCPTransport;
import org.zennoren.enterprise.integrations.gcp.api.GCPResource;
import org.zennoren.enterprise.integrations.gcp.service.BigQueryService;
import org.zennoren.enterprise.integrations.gmail.GmailCheckpoint;
import org.zennoren.enterprise.integrations.gmail.GmailCodec;
import org.zennoren.enterprise.integrations.gmail.GmailInput;
import org.zennoren.enterprise.integrations.gmail.GmailTransport;
import org.zennoren.enterprise.integrations.gmail.api.GmailResource;
import org.zennoren.enterprise.integrations.googleworkspace.WorkspaceCheckpoints;
import org.zennoren.enterprise.integrations.googleworkspace.WorkspaceCodec;
import org.zennoren.enterprise.integrations.googleworkspace.WorkspaceInput;
import org.zennoren.enterprise.integrations.googleworkspace.WorkspaceTransport;
import org.zennoren.enterprise.integrations.googleworkspace.api.WorkspaceResource;
import org.zennoren.enterprise.integrations.inputs.codec.ForwarderCodec;
import org.zennoren.enterprise.integrations.inputs.codec.ForwarderGelfCodec;
import org.zennoren.enterprise.integrations.inputs.forwarder.ForwarderInput;
import org.zennoren.enterprise.integrations.inputs.forwarder.GRPCTransport;
import org.zennoren.enterprise.integrations.notifications.script.ScriptEventNotification;
import org.zennoren.enterprise.integrations.notifications.script.ScriptEventNotificationConfig;
import org.zennoren.enterprise.integrations.office365.O365Checkpoints;
import org.zennoren.enterprise.integrations.office365.Office365Codec;
import org.zennoren.enterprise.integrations.office365.Office365Input;
import org.zennoren.enterprise.integrations.office365.Office365Transport;
import org.zennoren.enterprise.integrations.office365.api.O365Resource;
import org.zennoren.enterprise.integrations.okta.OktaSyslogCheckpoint;
import org.zennoren.enterprise.integrations.okta.OktaSyslogCodec;
import org.zennoren.enterprise.integrations.okta.OktaSyslogInput;
import org.zennoren.enterprise.integrations.okta.OktaSyslogTransport;
import org.zennoren.enterprise.integrations.outputs.forwarder.ForwarderOutput;
import org.zennoren.enterprise.integrations.outputs.journaled.BigQueryOutput;
import org.zennoren.enterprise.integrations.outputs.journaled.NullOutput;
import org.zennoren.enterprise.integrations.outputs.journaled.StdOutOutput;
import org.zennoren.enterprise.integrations.outputs.journaled.TCPOutput;
import org.zennoren.enterprise.integrations.outputs.journaled.TCPSyslogOutput;
import org.zennoren.enterprise.integrations.outputs.journaled.UDPOutput;
import org.zennoren.enterprise.integrations.outputs.journaled.common.JournaledMessageOutput;
import org.zennoren.enterprise.integrations.outputs.journaled.common.JournaledOutputModule;
import org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.sender.SenderBuffer;
import org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.sender.SenderEvent;
import org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.sender.StreamOutputJournalReader;
import org.zennoren.enterprise.integrations.outputs.journaled.common.transformers.AbstractOutputTransformer;
import org.zennoren.enterprise.integrations.outputs.journaled.common.transformers.FullMessageTransformer;
import org.zennoren.enterprise.integrations.outputs.journaled.common.transformers.JSONTransformer;
import org.zennoren.enterprise.integrations.outputs.journaled.common.transformers.NoOpTransformer;
import org.zennoren.enterprise.integrations.outputs.journaled.common.transformers.PipelineMessageTransformer;
import org.graylog2.plugin.PluginConfigBean;
import org.graylog2.plugin.PluginModule;
import org.graylog2.plugin.outputs.MessageOutput;

/**
 * Extend the plugin module in order to customize our bindings.
 */
public class EnterpriseIntegrationsModule extends PluginModule {

    /**
     * Returns all configuration beans required by this plugin.
     */
    @Override
    public Set<? extends PluginConfigBean> getConfigBeans() {
        // Returns an immutable set holding one newly constructed plugin configuration bean.
        return ImmutableSet.of(
                new EnterpriseIntegrationsPluginConfiguration()
        );
    }

    /**
     * The shared type parameter T ties the journal reader factory and the sender buffer factory to
     * the same SenderEvent type, so the compiler rejects a reader and buffer pair that would
     * exchange different event types.
     */
    protected <O extends JournaledMessageOutput, T extends SenderEvent> void addJournalMessageOutput(
            Class<O> outputClass,
            Class<? extends MessageOutput.Factory2<O>> factoryClass,
            Class<? extends StreamOutputJournalReader.Factory<T>> journalReaderFactoryClass,
            Class<? extends SenderBuffer.Factory<T>> senderBufferFactoryClass) {
        // register the output itself
        addMessageOutput2(outputClass, factoryClass);

        // and our customized parts
        install(new FactoryModuleBuilder().build(journalReaderFactoryClass));
        // FactoryModuleBuilder.build makes Guice generate the factory interface's implementation,
        // so no hand-written factory class is needed for either the reader or the buffer.
        install(new FactoryModuleBuilder().build(senderBufferFactoryClass));
    }

    @Override
    protected void configure() {
        // set up all of the bindings
        configureServerOnlyBindings();

        configureUniversalBindings();
    }

    /**
     * Bindings required only when running as a server, not on a Forwarder.
     */
    private void configureServerOnlyBindings() {
        // On a forwarder nothing in this method is registered, including the adapters, REST
        // resources, audit types and outputs, but configure() still runs the universal bindings
        // afterwards.
        if (isForwarder()) {
            return;
        }

        // Each adapter is registered by a display or type name together with its implementation,
        // its factory interface and its config class, and all four must belong together.
        installLookupDataAdapter("LDAP", LDAPDataAdapter.class,
                LDAPDataAdapter.Factory.class, LDAPDataAdapter.Config.class);

        installLookupDataAdapter("GreyNoise Lookup [Enterprise]", GreyNoiseFullIPDataAdapter.class, GreyNoiseFullIPDataAdapter.Factory.class, GreyNoiseFullIPDataAdapter.Config.class);
        installLookupDataAdapter("urlhaus", URLhausDataAdapter.class, URLhausDataAdapter.Factory.class, URLhausDataAdapter.Config.class);
        installLookupDataAdapter("threatfox", ThreatFoxDataAdapter.class, ThreatFoxDataAdapter.Factory.class, ThreatFoxDataAdapter.Config.class);

        // register REST endpoints
        addRestResource(O365Resource.class);
        addRestResource(GmailResource.class);
        addRestResource(WorkspaceResource.class);
        addRestResource(GCPResource.class);

        // register audit event types
        addAuditEventTypes(EnterpriseIntegrationsAuditEventTypes.class);

        // When isCloud() is true, the script alarm callback, the forwarder output, the script
        // notification type, all journaled outputs and the transformer set are left out.
        if (!isCloud()) {
            // register alarm callbacks
            addAlarmCallback(ScriptAlarmCallback.class);

            // register management outputs
            addMessageOutput2(ForwarderOutput.class, ForwarderOutput.Factory.class);

            // register notifications
            addNotificationType("script-notification-v1", ScriptEventNotificationConfig.class, ScriptEventNotification.class, ScriptEventNotification.Factory.class);

            // journaled outbound outputs
            install(new JournaledOutputModule());

            // Each of these six calls passes the nested Factory, JournalReaderFactory and
            // SenderBufferFactory of the same output class, which keeps reader and buffer event
            // types matched through the generic bounds of addJournalMessageOutput.
            addJournalMessageOutput(StdOutOutput.class, StdOutOutput.Factory.class, StdOutOutput.JournalReaderFactory.class, StdOutOutput.SenderBufferFactory.class);
            addJournalMessageOutput(TCPOutput.class, TCPOutput.Factory.class, TCPOutput.JournalReaderFactory.class, TCPOutput.SenderBufferFactory.class);
            addJournalMessageOutput(UDPOutput.class, UDPOutput.Factory.class, UDPOutput.JournalReaderFactory.class, UDPOutput.SenderBufferFactory.class);
            addJournalMessageOutput(TCPSyslogOutput.class, TCPSyslogOutput.Factory.class, TCPSyslogOutput.JournalReaderFactory.class, TCPSyslogOutput.SenderBufferFactory.class);
            addJournalMessageOutput(BigQueryOutput.class, BigQueryOutput.Factory.class, BigQueryOutput.JournalReaderFactory.class, BigQueryOutput.SenderBufferFactory.class);
            addJournalMessageOutput(NullOutput.class, NullOutput.Factory.class, NullOutput.JournalReaderFactory.class, NullOutput.SenderBufferFactory.class);

            // Multibinder gathers the four bindings below into one injectable
            // Set<AbstractOutputTransformer>, so adding another transformer only takes one more
            // addBinding line here.
            Multibinder<AbstractOutputTransformer> transformerBinder = Multibinder.newSetBinder(binder(), AbstractOutputTransformer.class);
            transformerBinder.addBinding().to(JSONTransformer.class);
            transformerBinder.addBinding().to(PipelineMessageTransformer.class);
            transformerBinder.addBinding().to(FullMessageTransformer.class);
            transformerBinder.addBinding().to(NoOpTransformer.class);
        }
    }

    /**
     * Runs in every mode, so the forwarder input and the log-event inputs below exist on servers,
     * forwarders and cloud alike.
     */
    private void configureUniversalBindings() {
        // register forwarder input, codec, and transport
        addCodec("Forwarder", ForwarderCodec.class);
        addCodec("forwarder-gelf", ForwarderGelfCodec.class);
        addTransport("Cluster-to-Cluster Forwarder", GRPCTransport.class);
        // Each input family that follows (Okta, Office 365, Gmail, Workspace, GCP) registers an
        // input, a transport, a codec and a Jackson subtype for its checkpoint class. The subtype
        // string is the type id Jackson uses for that class in JSON, so renaming it stops
        // checkpoints serialized under the old id from being read.
        addMessageInput(ForwarderInput.class);

        // okta syslog tool inputs
        // 1. Register the new input class
        addMessageInput(OktaSyslogInput.class);

        // 2. Register the new codec
        addCodec("OktaSyslogCodec", OktaSyslogCodec.class);

        // 3. Register a new transport
        addTransport("Okta Log Events", OktaSyslogTransport.class);

        // Register the new checkpointing class
        registerJacksonSubtype(OktaSyslogCheckpoint.class, "okta_syslog_checkpoint");



        // Office 365 Integrations inputs
        // 1. Register the new input class
        addMessageInput(Office365Input.class);

        // 2. Register a new transport
        addTransport("Office 365 Log Events", Office365Transport.class);

        // 3. Register the new codec
        addCodec("Office365Codec", Office365Codec.class);

        // Register the new checkpointing class
        registerJacksonSubtype(O365Checkpoints.class, "o365_syslog_checkpoint");

        //gmail inputs
        // 1. Register the new input class
        addMessageInput(GmailInput.class);

        // 2. Register a new transport
        addTransport("Gmail Log Events", GmailTransport.class);

        // 3. Register the new codec
        addCodec("GmailCodec", GmailCodec.class);

        // Register the new checkpointing class
        registerJacksonSubtype(GmailCheckpoint.class, "Gmail_log_checkpoint");

        // Google Workspace Integrations inputs
        // 1. Register the new input class
        addMessageInput(WorkspaceInput.class);

        // 2. Register a new transport
        addTransport("Google Workspace Log Events", WorkspaceTransport.class);

        // 3. Register the new codec
        addCodec("WorkspaceCodec", WorkspaceCodec.class);

        // Register the new checkpointing class
        registerJacksonSubtype(WorkspaceCheckpoints.class, "Workspace_log_checkpoint");

        //GCP Integrations inputs

        // 1. Register the new input class
        addMessageInput(GCPInput.class);

        // 2. Register a new transport
        addTransport("GCP Log Events", GCPTransport.class);

        // 3. Register the new codec
        addCodec("GCPCodec", GCPCodec.class);

        // Register the new checkpointing class
        registerJacksonSubtype(GCPCheckPoints.class, "GCP_log_checkpoint");


        // The BigQuery service factory is bound here rather than in the server-only group, so it
        // is present even on forwarders and in cloud mode, where BigQueryOutput itself is not
        // registered.
        configureBigQueryServiceBinding();
    }

    private void configureBigQueryServiceBinding() {

        // Guice generates the BigQueryServiceFactory implementation, which builds BigQueryService
        // from its injected dependencies plus whatever arguments the factory method takes.
        install(new FactoryModuleBuilder()
                .build(BigQueryService.BigQueryServiceFactory.class));
    }


    /// Start of executors - Allow dependency injection in Input classes
    @Provides
    @Named("Okta Executor")
    protected ScheduledExecutorService scheduledExecService() {
        // An unscoped @Provides method runs at every injection point, so each class asking for the
        // "Okta Executor" name gets its own new single-thread executor. The module keeps no
        // reference to it, so shutting it down is up to the receiver.
        return Executors.newSingleThreadScheduledExecutor();
    }

    /**
     * Same pattern as the Okta provider, bound under the "O365 Executor" name that the injection
     * site must match exactly.
     */
    @Provides
    @Named("O365 Executor")
    protected ScheduledExecutorService O365scheduledExecService() {
        return Executors.newSingleThreadScheduledExecutor();
    }

    /**
     * Same pattern, bound under "Gmail Executor".
     */
    @Provides
    @Named("Gmail Executor")
    protected ScheduledExecutorService GmailscheduledExecService() {
        return Executors.newSingleThreadScheduledExecutor();
    }

    /**
     * Same pattern, bound under "Workspace Executor".
     */
    @Provides
    @Named("Workspace Executor")
    protected ScheduledExecutorService WorkspacescheduledExecService() {
        return Executors.newSingleThreadScheduledExecutor();
    }

    /**
     * Same pattern, bound under "GCP Executor".
     */
    @Provides
    @Named("GCP Executor")
    protected ScheduledExecutorService GCPscheduledExecService() {
        return Executors.newSingleThreadScheduledExecutor();
    }
    /// End of executors

    /**
     * Checks the "graylog.forwarder" system property.
     *
     * @return true if running on a Forwarder, false otherwise
     */
    boolean isForwarder() {
        // Boolean.parseBoolean is true only for "true" in any letter case. An unset property
        // (null) or any other text gives false, so server bindings are the default.
        return Boolean.parseBoolean(System.getProperty("graylog.forwarder"));
    }

}
