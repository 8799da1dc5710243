package com.callenor.audit.logger;

import com.callenor.audit.diff.JsonPatchDiffProvider;
import com.callenor.audit.exception.InvalidActionExecutorStateException;
import com.callenor.audit.model.AuditEventBody;
import com.callenor.audit.model.AuditEventOutcome;
import com.callenor.audit.model.AuditedAction;
import com.callenor.audit.model.AuditedContext;
import com.callenor.audit.model.AuditedOutcome;
import com.callenor.audit.model.AuditedResource;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

public final class AuditableActionExecutor {
    private AuditableActionExecutor() {}

    /**
     * Returns a wildcard builder; calling action() fixes its result type. The resourcePath value
     * is stored as the resource URI.
     */
    public static AuditableSingleActionExecutionStageBuilder<?> create(AuditEventLogger auditEventLogger,
                                                                       String actionUri,
                                                                       String resourcePath
    ) {
        return new AuditableSingleActionExecutionStageBuilder<>(auditEventLogger, actionUri, resourcePath);
    }

    /**
     * Each setter changes this instance and returns it, and execute reads the fields when it is
     * called.
     */
    public static class AuditableSingleActionExecutionStageBuilder<R> {
        private final AuditEventLogger auditEventLogger;
        private final String actionUri;
        private final String resourceUri;
        private boolean logStarted = false;
        private Map<String, Object> extraArgumentsForStarted;
        private boolean logCompleted = false;
        private Function<R, Map<String, Object>> extraArgumentsForCompletedFunction;
        /**
         * If both completed producers are set, the supplier wins and the function is ignored.
         */
        private Supplier<Map<String, Object>> extraArgumentsForCompletedSupplier;
        private boolean logFailed = false;
        private Function<Throwable, Map<String, Object>> extraArgumentsForFailedFunction;
        private Function<AuditedContext, R> actionFunction;
        /**
         * One context is made per builder. It is passed to the action, attached to every event,
         * and reused if execute runs again.
         */
        private final AuditedContext auditedContext = new AuditedContext();

        public AuditableSingleActionExecutionStageBuilder(AuditEventLogger auditEventLogger,
                                                          String actionUri,
                                                          String resourceUri
        ) {
            this.auditEventLogger = auditEventLogger;
            this.actionUri = actionUri;
            this.resourceUri = resourceUri;
        }

        /**
         * The map is stored by reference and may be null.
         */
        public AuditableSingleActionExecutionStageBuilder<R> logStarted(
                Map<String, Object> extraArguments
                                                                       ) {
            this.logStarted = true;
            this.extraArgumentsForStarted = extraArguments;
            return this;
        }

        /**
         * Unchecked casts: the same instance is returned under a new type parameter. Calling this
         * before logCompleted(Function) lets that function take the action's result type.
         */
        public <U> AuditableSingleActionExecutionStageBuilder<U> action(Function<AuditedContext, U> action) {
            actionFunction = (Function<AuditedContext, R>) action;
            return (AuditableSingleActionExecutionStageBuilder<U>) this;
        }

        public AuditableSingleActionExecutionStageBuilder<R> logCompleted(Function<R, Map<String, Object>> extraArgumentsFunction
        ) {
            this.logCompleted = true;
            this.extraArgumentsForCompletedFunction = extraArgumentsFunction;
            return this;
        }

        /**
         * Setting this does not clear a function set earlier; a lambda with no parameters picks
         * this overload.
         */
        public AuditableSingleActionExecutionStageBuilder<R> logCompleted(Supplier<Map<String, Object>> extraArgumentsSupplier
        ) {
            this.logCompleted = true;
            this.extraArgumentsForCompletedSupplier = extraArgumentsSupplier;
            return this;
        }

        public AuditableSingleActionExecutionStageBuilder<R> logFailed(Function<Throwable, Map<String, Object>> extraArgumentsFunction
        ) {
            this.logFailed = true;
            this.extraArgumentsForFailedFunction = extraArgumentsFunction;
            return this;
        }

        public R execute() {
            // The check comes before any event, so a missing action logs nothing.
            if (actionFunction == null) {
                throw new InvalidActionExecutorStateException("Single action must be set");
            }
            if (logStarted)
                log(extraArgumentsForStarted, AuditEventOutcome.STARTED, auditedContext);

            try {
                final R result = actionFunction.apply(auditedContext);
                // The supplier is tried first, then the function of the result; the value is null
                // when neither is set.
                final Map<String, Object> extraArguments = extraArgumentsForCompletedSupplier != null
                        ? extraArgumentsForCompletedSupplier.get()
                        : extraArgumentsForCompletedFunction != null
                        ? extraArgumentsForCompletedFunction.apply(result)
                        : null;
                // We should add diff info to extra arguments if it was provided
                if (auditedContext.getLogSubjectBeforeAction() != null &&
                    auditedContext.getLogSubjectAfterAction() != null &&
                    logCompleted) {
                    // The diff is added only when the action recorded both a before and an after
                    // subject on the context and completion logging is on.
                    log(getExtraArgumentsWithDiff(
                                    extraArguments,
                                    auditedContext.getLogSubjectBeforeAction(),
                                    auditedContext.getLogSubjectAfterAction()
                    ),
                        AuditEventOutcome.COMPLETED,
                        auditedContext
                       );
                    return result;
                }

                if (logCompleted)
                    log(extraArguments, AuditEventOutcome.COMPLETED, auditedContext);

                return result;
            } catch (Exception ex) {
                final Map<String, Object> extraArguments = extraArgumentsForFailedFunction != null
                        ? extraArgumentsForFailedFunction.apply(ex)
                        : null;
                if (logFailed)
                    log(extraArguments, AuditEventOutcome.FAILED, auditedContext);

                // The same exception is rethrown after optional FAILED logging, so the caller sees
                // the original failure.
                throw ex;
            }
        }

        /**
         * Every event carries the builder's action URI, resource URI, the given state and the
         * shared context.
         */
        private void log(Map<String, Object> extraArguments, AuditEventOutcome state, AuditedContext context) {

            auditEventLogger.log(AuditEventBody
                                         .builder()
                                         .action(AuditedAction.builder().uri(actionUri).build())
                                         .resource(AuditedResource.builder().uri(resourceUri).build())
                                         .outcome(AuditedOutcome.builder().operationState(state).build())
                                         .context(context)
                                         .extraArguments(extraArguments)
                                         .build()
                                );
        }

        /**
         * The result is an unmodifiable copy whose "diff" entry holds the JsonPatchDiff list from
         * the before subject to the after subject.
         */
        private Map<String, Object> getExtraArgumentsWithDiff(Map<String, Object> extraArguments, Object logSubjectBeforeAction,
                                                              Object logSubjectAfterAction) {
            // A "diff" entry from the caller is overwritten. The caller's map, if any, is left as it was.
            final Map<String, Object> extraArgumentsWithDiff = extraArguments != null ? new HashMap<>(extraArguments) : new HashMap<>();

            extraArgumentsWithDiff.put("diff", JsonPatchDiffProvider.getDiff(
                    logSubjectBeforeAction,
                    logSubjectAfterAction
                                                                                   )
                                      );
            return Collections.unmodifiableMap(extraArgumentsWithDiff);
        }
    }
}
