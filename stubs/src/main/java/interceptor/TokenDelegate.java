/*
 * Stand-in for the maker's "interceptor" client library, which no registry serves: the source of
 * bearer tokens that AuthorizationInterceptor puts on each request.
 */
package interceptor;

public interface TokenDelegate {

    String getCurrentToken();

    /**
     * Fetches a fresh token even when the current one still looks valid.
     */
    String getNewToken();
}
