/*
 * Registers Guice assisted-inject factories for the stream output journal, output buffer and
 * journal appender, so code can inject each Factory interface and create instances that combine
 * injected dependencies with arguments given at call time.
 */
package org.zennoren.enterprise.integrations.outputs.journaled.common;

import com.google.inject.AbstractModule;
import com.google.inject.assistedinject.FactoryModuleBuilder;

import org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.output.JournalAppender;
import org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.output.StreamOutputBuffer;
import org.zennoren.enterprise.integrations.outputs.journaled.common.journal.StreamOutputJournal;

public class JournaledOutputModule extends AbstractModule {
    @Override
    protected void configure() {
        // FactoryModuleBuilder generates each Factory implementation when the injector is built,
        // so a factory whose target lacks a usable assisted constructor fails injector creation.
        install(new FactoryModuleBuilder().build(StreamOutputJournal.Factory.class));
        install(new FactoryModuleBuilder().build(StreamOutputBuffer.Factory.class));
        install(new FactoryModuleBuilder().build(JournalAppender.Factory.class));
    }
}
