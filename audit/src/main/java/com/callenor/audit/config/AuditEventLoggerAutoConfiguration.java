/*
 * Wires the audit module into a Spring Boot application and scans the audit packages. When
 * auditing.enabled is true or absent, it registers a principal supplier, an emitting event logger,
 * an SLF4J emitter, a tracer, the controller aspect and a thread pool. When the property is false,
 * a disabled logger is registered in place of the event logger and none of the other conditional
 * beans are created. The aspect wraps a ControllerAuditLogger built from the event logger, the
 * application URL, the request audit service and the tracer.
 */
package com.callenor.audit.config;

import com.callenor.audit.aspect.AuditEventLogAspect;
import com.callenor.audit.emitter.AuditEventLogEmitter;
import com.callenor.audit.emitter.Slf4jAuditEventLogEmitter;
import com.callenor.audit.logger.AuditEventLogger;
import com.callenor.audit.logger.ControllerAuditLogger;
import com.callenor.audit.service.AuditedPrincipalSupplier;
import com.callenor.audit.service.ContextAwareEmittingAuditEventLogger;
import com.callenor.audit.service.DefaultAuditedPrincipalSupplier;
import com.callenor.audit.service.DisabledAuditEventLogger;
import com.callenor.audit.util.AuditTracer;
import com.callenor.audit.util.MicrometerAuditTracer;
import com.callenor.audit.web.RequestAuditService;

import io.micrometer.observation.ObservationRegistry;
import io.micrometer.tracing.Tracer;

import java.net.URI;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.actuate.autoconfigure.tracing.BraveAutoConfiguration;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.core.task.TaskExecutor;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.security.task.DelegatingSecurityContextAsyncTaskExecutor;

@EnableAsync(proxyTargetClass = true)
@EnableScheduling
@ComponentScan(basePackages = {"com.callenor.audit"})
@AutoConfigureAfter(value = { BraveAutoConfiguration.class })
public class AuditEventLoggerAutoConfiguration {

	private final Logger logger = LoggerFactory.getLogger(AuditEventLoggerAutoConfiguration.class);

	@Bean
	@ConditionalOnExpression("${auditing.enabled:true}")
	@ConditionalOnMissingBean(AuditedPrincipalSupplier.class)
    public AuditedPrincipalSupplier auditedPrincipalSupplier(AuditEventLoggerProperties properties) {
		logger.info("Configuring AuditedPrincipalSupplier");
        return new DefaultAuditedPrincipalSupplier(properties.getServiceClientId());
    }

    @Bean
    @ConditionalOnExpression("${auditing.enabled:true}")
    @ConditionalOnMissingBean(AuditEventLogger.class)
    public AuditEventLogger auditEventLogger(AuditedPrincipalSupplier auditedPrincipalSupplier,
			List<AuditEventLogEmitter> auditEventLogEmitters, ObservationRegistry observationRegistry) {
        logger.info("Configuring AuditEventLogger");
        return new ContextAwareEmittingAuditEventLogger(auditEventLogEmitters, auditedPrincipalSupplier,
				observationRegistry);
    }

	@Bean
	@ConditionalOnExpression("${auditing.enabled:true}")
	public Slf4jAuditEventLogEmitter slf4jAuditEventLogEmitter(AuditEventLoggerProperties properties) {
		return new Slf4jAuditEventLogEmitter(properties.getJsonPrinterStyle());
	}

	@Bean
	@ConditionalOnExpression("!${auditing.enabled:true}")
	public AuditEventLogger disabledAuditEventLogger() {
        return new DisabledAuditEventLogger();
    }

    @Bean
    @ConditionalOnExpression("${auditing.enabled:true}")
    @ConditionalOnMissingBean(AuditTracer.class)
    public AuditTracer auditTracer(Tracer tracer) {
        return new MicrometerAuditTracer(tracer);
    }

    @Bean
    @ConditionalOnExpression("${auditing.enabled:true}")
    public AuditEventLogAspect auditEventLogAspect(AuditEventLogger auditEventLogger,
            @Value("${app.url}") URI appUri,
            RequestAuditService requestAuditService,
            AuditTracer auditTracer) {
        return new AuditEventLogAspect(
                new ControllerAuditLogger(auditEventLogger, appUri, requestAuditService, auditTracer));
    }

    @Bean
    @ConditionalOnExpression("${auditing.enabled:true}")
    public TaskExecutor auditEventLoggingTaskExecutor() {
        final ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        // Up to 8 threads serve tasks directly, further tasks queue up to 1000, and only a full
        // queue grows the pool toward 16; beyond that, submissions are rejected.
        executor.setCorePoolSize(8);
        executor.setMaxPoolSize(16);
        executor.setQueueCapacity(1000);
        executor.setThreadNamePrefix("AuditLogger-");
        executor.initialize();
        // The wrapper copies the submitting thread's Spring Security context onto the pool thread
        // for each task, so asynchronous audit work sees the caller's authentication.
        return new DelegatingSecurityContextAsyncTaskExecutor(executor);
    }

	// Binds auditing.* settings onto the inherited fields; the bundled file supplies defaults that
	// the environment's own values override.
	@Configuration
	@PropertySource("classpath:audit-event-logger.properties")
	@ConfigurationProperties(prefix = "auditing")
	public static class DefaultAuditEventLoggerProperties extends AuditEventLoggerProperties {}
}
