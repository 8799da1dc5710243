/*
 * Intercepts request-mapped handler methods in classes marked as REST or MVC controllers and hands
 * each call to a ControllerAuditLogger before it runs, after it returns and after it throws. All
 * three advices use the same pointcut expression, so a method is matched at every stage or at
 * none. A class or method carrying an AuditIgnore annotation from either of two packages is
 * excluded. After a return or a throw, the method's audit context is removed from the MDC.
 */
package com.callenor.audit.aspect;

import com.callenor.audit.logger.ControllerAuditLogger;

import java.lang.reflect.Method;

import lombok.extern.slf4j.Slf4j;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.AfterThrowing;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;

@Aspect
@Slf4j
public class AuditEventLogAspect {

    /**
     * The second alternative matches methods whose annotation is itself meta-annotated with
     * RequestMapping, so shortcut annotations such as GetMapping or PostMapping are caught as
     * well.
     */
    public static final String REQUEST_MAPPING_ANNOTATION_METHOD_POINTCUT = "execution(@org.springframework.web.bind.annotation.RequestMapping * *(..))" +
            " ||execution(@(@org.springframework.web.bind.annotation.RequestMapping *) * *(..))";
    public static final String REST_CONTROLLER_CLASS_POINTCUT = "@within(org.springframework.web.bind.annotation.RestController)";
    public static final String MVC_CONTROLLER_CLASS_POINTCUT = "@within(org.springframework.stereotype.Controller)";
    /**
     * AuditIgnore is honoured from both the aspect and util packages; the negations are joined
     * with AND further down, so either annotation alone is enough to exclude a class or method.
     */
    public static final String LEGACY_AUDIT_IGNORE_ANNOTATION_CLASS_EXCLUSION_POINTCUT = "!@within(com.callenor.audit.aspect.AuditIgnore)";
    public static final String AUDIT_IGNORE_ANNOTATION_CLASS_EXCLUSION_POINTCUT = "!@within(com.callenor.audit.util.AuditIgnore)";
    public static final String LEGACY_AUDIT_IGNORE_ANNOTATION_METHOD_EXCLUSION_POINTCUT = "!@annotation(com.callenor.audit.aspect.AuditIgnore)";
    public static final String AUDIT_IGNORE_ANNOTATION_METHOD_EXCLUSION_POINTCUT = "!@annotation(com.callenor.audit.util.AuditIgnore)";

    private final ControllerAuditLogger controllerAuditLogger;

    public AuditEventLogAspect(ControllerAuditLogger controllerAuditLogger) {
        this.controllerAuditLogger = controllerAuditLogger;
    }

    @Before("(restControllers() || mvcControllers()) && requestMappingAnnotations() && excludedControllers() && excludedMethods()")
    public void beforeController(JoinPoint joinPoint) {
        final Method method = ((MethodSignature) joinPoint.getSignature()).getMethod();
        // Only the before stage receives parameter names; the later stages pass just the method,
        // the arguments and the result or exception.
        final String[] parameterNames = ((MethodSignature)joinPoint.getSignature()).getParameterNames();
        final Object[] args = joinPoint.getArgs();
        controllerAuditLogger.beforeController(method, parameterNames, args);
    }

    @AfterReturning(value = "(restControllers() || mvcControllers()) && requestMappingAnnotations() && excludedControllers() && excludedMethods()",
            returning = "returnValue")
    public void afterController(JoinPoint joinPoint, Object returnValue) {
        final Method method = ((MethodSignature)joinPoint.getSignature()).getMethod();
        final Object[] args = joinPoint.getArgs();

        controllerAuditLogger.afterController(method, args, returnValue);
        // Runs after the logger has finished with the event, so the MDC entries are still present
        // while it is built and do not linger for later work on this thread.
        ControllerAuditLogger.removeAuditContextFromMdc(method);
    }

    /**
     * The advice parameter is typed Exception, so only Exception subtypes trigger it; an Error
     * thrown by the controller bypasses this advice.
     */
    @AfterThrowing(pointcut = "(restControllers() || mvcControllers()) && requestMappingAnnotations() && excludedControllers() && excludedMethods()",
            throwing = "exception",
            argNames = "joinPoint,exception")
    public void afterException(JoinPoint joinPoint, Exception exception) {
        final Method method = ((MethodSignature)joinPoint.getSignature()).getMethod();
        final Object[] args = joinPoint.getArgs();

        controllerAuditLogger.afterException(exception, method, args);
        ControllerAuditLogger.removeAuditContextFromMdc(method);
    }

    @Pointcut(REQUEST_MAPPING_ANNOTATION_METHOD_POINTCUT)
    public void requestMappingAnnotations() {
    }

    @Pointcut(MVC_CONTROLLER_CLASS_POINTCUT)
    public void mvcControllers() {
    }

    @Pointcut(REST_CONTROLLER_CLASS_POINTCUT)
    public void restControllers() {
    }

    @Pointcut(LEGACY_AUDIT_IGNORE_ANNOTATION_CLASS_EXCLUSION_POINTCUT)
    public void legacyExcludedControllers() {
    }

    @Pointcut(AUDIT_IGNORE_ANNOTATION_CLASS_EXCLUSION_POINTCUT)
    public void newExcludedControllers() {
    }

    @Pointcut("legacyExcludedControllers() && newExcludedControllers()")
    public void excludedControllers() {
    }

    @Pointcut(LEGACY_AUDIT_IGNORE_ANNOTATION_METHOD_EXCLUSION_POINTCUT)
    public void legacyExcludedMethods() {
    }

    @Pointcut(AUDIT_IGNORE_ANNOTATION_METHOD_EXCLUSION_POINTCUT)
    public void newExcludedMethods() {
    }

    @Pointcut("legacyExcludedMethods() && newExcludedMethods()")
    public void excludedMethods() {
    }
}
