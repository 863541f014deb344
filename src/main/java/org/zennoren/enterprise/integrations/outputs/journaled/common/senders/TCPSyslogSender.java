/*
 * Wraps each outgoing message in a syslog version 1 header, then hands it to TCPSender.doSend, so
 * framing, queuing and reconnects all come from the parent. The priority value is built from
 * facility and severity read once at construction. Every other header field, and the structured
 * data, is sent as the nil value "-". Config extends the parent's form with a dropdown for each
 * number.
 */
package org.zennoren.enterprise.integrations.outputs.journaled.common.senders;

import com.google.common.collect.Maps;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.util.Map;

import org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.output.GraylogMessageEvent;
import org.zennoren.enterprise.integrations.outputs.journaled.common.util.OutputFailureHandler;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.configuration.ConfigurationRequest;
import org.graylog2.plugin.configuration.fields.ConfigurationField;
import org.graylog2.plugin.configuration.fields.DropdownField;
import org.graylog2.plugin.streams.Output;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TCPSyslogSender extends TCPSender {

    /**
     * Dropdown keys are the numeric strings the constructor parses, and the defaults "16" and "6"
     * match its fallbacks.
     */
    public static class Config extends TCPSender.Config {
        @Override
        public ConfigurationRequest getRequestedConfiguration() {
            final ConfigurationRequest cr = super.getRequestedConfiguration();

            cr.addField(new DropdownField(
                CK_SYSLOG_FACILITY,
                "Syslog Facility",
                "16",
                syslogFacilities(),
                "",
                ConfigurationField.Optional.NOT_OPTIONAL));

            cr.addField(new DropdownField(
                CK_SYSLOG_SEVERITY,
                "Syslog Severity",
                "6",
                syslogSeverities(),
                "",
                ConfigurationField.Optional.NOT_OPTIONAL));

            return cr;
        }

        /**
         * Maps all 24 facility codes, 0 to 23, to labels; the keys are the strings the constructor
         * later parses.
         */
        private Map<String, String> syslogFacilities() {
            Map<String, String> syslogFacilities = Maps.newHashMap();
            syslogFacilities.put("0", "0 - kernel messages");
            syslogFacilities.put("1", "1 - user-level messages");
            syslogFacilities.put("2", "2 - mail system");
            syslogFacilities.put("3", "3 - system daemons");
            syslogFacilities.put("4", "4 - security/authorization messages");
            syslogFacilities.put("5", "5 - messages generated internally by syslogd");
            syslogFacilities.put("6", "6 - line printer subsystem");
            syslogFacilities.put("7", "7 - network news subsystem");
            syslogFacilities.put("8", "8 - UUCP subsystem");
            syslogFacilities.put("9", "9 - clock daemon");
            syslogFacilities.put("10", "10 - security/authorization messages");
            syslogFacilities.put("11", "11 - FTP daemon");
            syslogFacilities.put("12", "12 - NTP subsystem");
            syslogFacilities.put("13", "13 - log audit");
            syslogFacilities.put("14", "14 - log alert");
            syslogFacilities.put("15", "15 - clock daemon (note 2)");
            syslogFacilities.put("16", "16 - local use 0  (local0)");
            syslogFacilities.put("17", "17 - local use 1  (local1)");
            syslogFacilities.put("18", "18 - local use 2  (local2)");
            syslogFacilities.put("19", "19 - local use 3  (local3)");
            syslogFacilities.put("20", "20 - local use 4  (local4)");
            syslogFacilities.put("21", "21 - local use 5  (local5)");
            syslogFacilities.put("22", "22 - local use 6  (local6)");
            syslogFacilities.put("23", "23 - local use 7  (local7)");
            return syslogFacilities;
        }

        /**
         * Severity codes 0 to 7; together with facilities 0 to 23 from the dropdown, the priority
         * value stays between 0 and 191 (8·23 + 7).
         */
        private Map<String, String> syslogSeverities() {
            Map<String, String> syslogSeverities = Maps.newHashMap();
            syslogSeverities.put("0", "0 - Emergency: system is unusable");
            syslogSeverities.put("1", "1 - Alert: action must be taken immediately");
            syslogSeverities.put("2", "2 = Critical: critical conditions");
            syslogSeverities.put("3", "3 - Error: error conditions");
            syslogSeverities.put("4", "4 - Warning: warning conditions");
            syslogSeverities.put("5", "5 - Notice: normal but significant condition");
            syslogSeverities.put("6", "6 - Informational: informational messages");
            syslogSeverities.put("7", "7 - Debug: debug-level messages");
            return syslogSeverities;
        }
    }

    /**
     * Created for TCPSender.class, so these trace lines show up under the parent's logger name.
     */
    private static final Logger LOG = LoggerFactory.getLogger(TCPSender.class);

    private static final String CK_SYSLOG_FACILITY = "output_syslog_facility";
    private static final String CK_SYSLOG_SEVERITY = "output_syslog_severity";

    /**
     * Syslog writes an absent header field as a single hyphen, and SP separates the fields.
     */
    private static final String NILVALUE = "-";
    private static final String SP = " ";

    private final int facility;
    private final int severity;
    private final int version;

    /**
     * The parent constructor runs first and has already begun connecting before these values are
     * parsed; a non-numeric stored value makes parseInt throw NumberFormatException, which fails
     * construction.
     */
    @Inject
    public TCPSyslogSender(@Assisted Configuration configuration, @Assisted Output output, OutputFailureHandler failureHandler) throws Exception {
        super(configuration, output, failureHandler);
        final String facility = configuration.getString(CK_SYSLOG_FACILITY, "16");
        // Default: local0
        this.facility = Integer.parseInt(facility);
        final String severity = configuration.getString(CK_SYSLOG_SEVERITY, "6");
        // Default: informational
        this.severity = Integer.parseInt(severity);
        // Syslog protocol version
        this.version = 1;
    }

    /**
     * Replaces the event's output string in place before the parent frames it, so the header sits
     * inside the frame and counts toward an octet-count prefix. With the defaults, 8·16 + 6 = 134,
     * and "hi" becomes "<134>1 - - - - - - hi".
     */
    @Override
    public void doSend(GraylogMessageEvent event) throws Exception {
        LOG.trace("Adding Syslog header to outgoing message");
        // A null here is appended as the text "null", because StringBuffer.append writes that for
        // a null String, so the parent's null-to-empty step never sees a null.
        String msg = event.getOutputString();

        // PRIVAL
        int prival = (8 * this.facility) + this.severity;

        //HEADER, protocol version 1
        StringBuffer syslogMessage = new StringBuffer();
        syslogMessage.append("<").append(prival).append(">");
        syslogMessage.append(version).append(SP);
        syslogMessage.append(NILVALUE).append(SP); // TIMESTAMP
        syslogMessage.append(NILVALUE).append(SP); // HOSTNAME
        syslogMessage.append(NILVALUE).append(SP); // APP-NAME
        syslogMessage.append(NILVALUE).append(SP); // PROCID
        syslogMessage.append(NILVALUE).append(SP); // MSGID

        //STRUCTURED-DATA
        syslogMessage.append(NILVALUE).append(SP);

        //MSG
        syslogMessage.append(msg);
        event.setOutputString(syslogMessage.toString());

        super.doSend(event);
    }
}
