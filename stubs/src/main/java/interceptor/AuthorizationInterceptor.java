/*
 * Stand-in for the maker's "interceptor" client library, which no registry serves: an OkHttp
 * interceptor that sends a bearer token and, on a 401, fetches a new token and resends once.
 */
package interceptor;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;

public class AuthorizationInterceptor implements Interceptor {

    private static final int UNAUTHORIZED = 401;

    private final TokenDelegate tokenDelegate;

    public AuthorizationInterceptor(TokenDelegate tokenDelegate) {
        this.tokenDelegate = tokenDelegate;
    }

    @NotNull
    @Override
    public Response intercept(@NotNull Chain chain) throws IOException {
        Response response = chain.proceed(withToken(chain.request(), tokenDelegate.getCurrentToken()));
        if (response.code() != UNAUTHORIZED) {
            return response;
        }
        // One new token and one resend; a second 401 goes back to the caller.
        response.close();
        return chain.proceed(withToken(chain.request(), tokenDelegate.getNewToken()));
    }

    private static Request withToken(Request request, String token) {
        return request.newBuilder().header("Authorization", "Bearer " + token).build();
    }
}
