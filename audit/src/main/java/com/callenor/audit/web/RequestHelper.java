package com.callenor.audit.web;

import jakarta.servlet.http.HttpServletRequest;

public final class RequestHelper {
    private static final String X_FORWARDED_FOR = "X-Forwarded-For";

    private RequestHelper() {}

    /**
     * The client's address: the first X-Forwarded-For entry when a proxy set one, else the
     * address of the connection.
     */
    public static String getRemoteAddress(HttpServletRequest request) {
        String forwardedFor = request.getHeader(X_FORWARDED_FOR);
        if (forwardedFor != null && !forwardedFor.isBlank()) {
            return forwardedFor.split(",")[0].trim();
        }
        return request.getRemoteAddr();
    }
}
