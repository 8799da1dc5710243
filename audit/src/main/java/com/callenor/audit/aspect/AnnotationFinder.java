/*
 * Resolves an annotation for a method by checking the method itself, then its declaring class,
 * then each enclosing package from the most specific upward, and returns the first match found or
 * null when none of them carries it.
 */
package com.callenor.audit.aspect;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.stream.Collectors;

public class AnnotationFinder {
    public static <T extends Annotation> T getAnnotationFromMethod(Class<T> annotation, Method method)
    {
        if (method.isAnnotationPresent(annotation)) {
            return method.getAnnotation(annotation);
        }
        if (method.getDeclaringClass().isAnnotationPresent(annotation)) {
            return method.getDeclaringClass().getAnnotation(annotation);
        }
        final Package directPackage = method.getDeclaringClass().getPackage();
        final String[] packageParts = directPackage.getName().split("\\.");
        // Walk up the package hierarchy, from the declaring package to the root
        for (int i = packageParts.length; i >= 0; i--) {
            // For a declaring package a.b.c the names tried run a.b.c, a.b, a and so on; packages
            // this class loader has not defined come back null and are skipped.
            final String targetPackageName = Arrays.stream(packageParts)
                                                   .limit(i)
                                                   .collect(Collectors.joining("."));
            final Package targetPackage = method.getDeclaringClass().getClassLoader().getDefinedPackage(targetPackageName);
            if (targetPackage != null && targetPackage.isAnnotationPresent(annotation)) {
                return targetPackage.getAnnotation(annotation);
            }
        }
        return null;
    }
}
