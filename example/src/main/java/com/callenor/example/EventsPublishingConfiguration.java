/*
 * Wires the example's batch emitter from two property groups: publisher settings under
 * events.publisher and client credentials under events.oauth-client. Each group is bound into its
 * own bean, and the emitter method receives both with the application's Tracing and the library's
 * AuditTracer.
 */
package com.callenor.example;

import brave.Tracing;

import com.callenor.audit.auth.AccessTokenDelegate;
import com.callenor.audit.emitter.EventsAuditEventBatchLogEmitter;
import com.callenor.audit.model.AuditEventLoggerConfig;
import com.callenor.audit.util.AuditTracer;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Sends every audit event to the events service as well, in batches, with a service token.
 */
@Configuration
public class EventsPublishingConfiguration {

    @Bean
    @ConfigurationProperties("events.publisher")
    public AuditEventLoggerConfig.Publisher publisherConfig() {
        return new AuditEventLoggerConfig.Publisher();
    }

    @Bean
    @ConfigurationProperties("events.oauth-client")
    public AuditEventLoggerConfig.OAuthClient oAuthClientConfig() {
        return new AuditEventLoggerConfig.OAuthClient();
    }

    /**
     * As a bean, the emitter joins the auto-configured logger's emitters; the access token
     * delegate uses the oauth-client settings to obtain a service token.
     */
    @Bean
    public EventsAuditEventBatchLogEmitter eventsAuditEventBatchLogEmitter(AuditEventLoggerConfig.Publisher publisherConfig,
                                                                           AuditEventLoggerConfig.OAuthClient oAuthClientConfig,
                                                                           Tracing tracing,
                                                                           AuditTracer auditTracer) {
        return new EventsAuditEventBatchLogEmitter(publisherConfig, new AccessTokenDelegate(oAuthClientConfig, tracing),
                auditTracer);
    }
}
