package org.graylog2.shared.rest;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import com.google.inject.name.Names;
import com.sun.net.httpserver.HttpServer;

import java.net.URI;
import java.util.Collections;
import java.util.Set;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.ext.ContextResolver;

import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.jdkhttp.JdkHttpServerFactory;
import org.glassfish.jersey.server.ResourceConfig;
import org.graylog2.audit.AuditEventSender;
import org.graylog2.audit.jersey.AuditEvent;

/**
 * Stand-in for the host server's REST API: every resource a plug-in registered with
 * addRestResource, made by the injector, served by a JAX-RS server on the given address. Calls of
 * methods marked with AuditEvent are recorded by the audit log.
 */
public class RestResourceServer {
    private final HttpServer server;

    public RestResourceServer(Injector injector, URI baseUri) {
        final ObjectMapper objectMapper = injector.getInstance(ObjectMapper.class);
        final ResourceConfig config = new ResourceConfig()
                .register(JacksonFeature.class)
                .register(new ContextResolver<ObjectMapper>() {
                    @Override
                    public ObjectMapper getContext(Class<?> type) {
                        return objectMapper;
                    }
                })
                .register(new AuditFilter(injector.getInstance(AuditEventSender.class)));
        resourceClasses(injector).forEach(resource -> config.register(injector.getInstance(resource)));
        this.server = JdkHttpServerFactory.createHttpServer(baseUri, config);
    }

    public static Set<Class<?>> resourceClasses(Injector injector) {
        final Key<Set<Class<?>>> key = Key.get(new TypeLiteral<Set<Class<?>>>() {}, Names.named("rest resources"));
        return injector.getExistingBinding(key) == null ? Collections.emptySet() : injector.getInstance(key);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static class AuditFilter implements ContainerResponseFilter {
        private final AuditEventSender auditEventSender;
        @Context
        private ResourceInfo resourceInfo;

        AuditFilter(AuditEventSender auditEventSender) {
            this.auditEventSender = auditEventSender;
        }

        @Override
        public void filter(ContainerRequestContext request, ContainerResponseContext response) {
            final AuditEvent auditEvent = resourceInfo.getResourceMethod() == null ? null
                    : resourceInfo.getResourceMethod().getAnnotation(AuditEvent.class);
            if (auditEvent == null) {
                return;
            }
            if (response.getStatus() < 400) {
                auditEventSender.success(auditEvent.type());
            } else {
                auditEventSender.failure(auditEvent.type());
            }
        }
    }
}
