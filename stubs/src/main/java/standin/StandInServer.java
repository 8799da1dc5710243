/*
 * Stand-in for the maker's services, which can't be had here: the token issuer with its published
 * keys, the policy service and the events service, all on one port of this machine. Every answer
 * is computed from the request and from the settings (standin-settings.json, or the file named by
 * -Dstandin.settings): its clients with secret, allowed scopes, token lifetime and granted actions
 * per resource, the events resource's name and the file that stored events are appended to.
 */
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.text.ParseException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Runs a token issuer, its public key set, a policy check and an event store on one loopback
 * HttpServer, each route wrapped so that any exception becomes a 500 JSON error. The token route
 * checks Basic credentials, grant type, resource and scopes against the settings, then signs an
 * RS256 JWT with an RSA key made at construction, so tokens from an earlier run fail verification.
 * The events route accepts only such tokens, unexpired and aimed at the events resource, appends
 * each event that has a textual action URI and operation state as one JSON line under a lock, and
 * returns the others.
 */
public class StandInServer {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final JsonNode settings;
    private final Path eventsFile;
    private final RSAKey signingKey;
    private final HttpServer server;

    public static void main(String[] args) throws Exception {
        String settingsFile = System.getProperty("standin.settings");
        JsonNode settings = settingsFile != null
                ? MAPPER.readTree(new File(settingsFile))
                : MAPPER.readTree(StandInServer.class.getResource("/standin-settings.json"));
        StandInServer standIn = new StandInServer(settings, settings.path("port").asInt(8089));
        System.out.printf("Stand-in services listening on %s, events go to %s%n",
                standIn.baseUrl(), standIn.eventsFile);
    }

    /**
     * Starts serving at once; port 0 takes any free port.
     */
    public StandInServer(JsonNode settings, int port) throws IOException, JOSEException {
        this.settings = settings;
        this.eventsFile = Path.of(settings.path("events-file").asText()).toAbsolutePath();
        Files.createDirectories(eventsFile.getParent());
        this.signingKey = new RSAKeyGenerator(2048).keyID(UUID.randomUUID().toString()).generate();
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        route("/oauth/token", this::token);
        route("/.well-known/jwks.json", exchange -> reply(exchange, 200, MAPPER.readTree(
                new JWKSet(signingKey.toPublicJWK()).toString())));
        route("/policy/evaluate", exchange -> reply(exchange, 200, Map.of("allowed", isAllowed(
                MAPPER.readTree(exchange.getRequestBody())))));
        route("/events", this::events);
        server.start();
    }

    /**
     * The address that tokens name as their issuer.
     */
    public String baseUrl() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private interface Handler {
        void handle(HttpExchange exchange) throws Exception;
    }

    private void route(String path, Handler handler) {
        server.createContext(path, exchange -> {
            try (exchange) {
                handler.handle(exchange);
            } catch (Exception ex) {
                reply(exchange, 500, Map.of("error", String.valueOf(ex.getMessage())));
            }
        });
    }

    private void token(HttpExchange exchange) throws IOException, JOSEException {
        Map<String, String> query = queryParameters(exchange.getRequestURI().getRawQuery());
        String[] credentials = basicCredentials(exchange.getRequestHeaders().getFirst("Authorization"));
        JsonNode client = settings.path("clients").path(credentials[0]);
        if (client.isMissingNode() || !client.path("secret").asText().equals(credentials[1])) {
            reply(exchange, 401, Map.of("error", "invalid_client"));
            return;
        }
        if (!"client_credentials".equals(query.get("grant_type")) || query.get("resource") == null) {
            reply(exchange, 400, Map.of("error", "invalid_request"));
            return;
        }
        List<String> scopes = Arrays.asList(query.getOrDefault("scope", "").split(" "));
        if (!texts(client.path("scopes").elements()).containsAll(scopes)) {
            reply(exchange, 400, Map.of("error", "invalid_scope"));
            return;
        }
        long lifetime = client.path("token-lifetime-seconds").asLong(3600);
        Instant now = Instant.now();
        SignedJWT jwt = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID(signingKey.getKeyID()).build(),
                new JWTClaimsSet.Builder()
                        .issuer(baseUrl())
                        .subject(credentials[0])
                        .claim("azp", credentials[0])
                        .audience(query.get("resource"))
                        .claim("scope", String.join(" ", scopes))
                        .jwtID(UUID.randomUUID().toString())
                        .issueTime(Date.from(now))
                        .expirationTime(Date.from(now.plusSeconds(lifetime)))
                        .build());
        jwt.sign(new RSASSASigner(signingKey));
        reply(exchange, 200, Map.of("access_token", jwt.serialize(), "token_type", "Bearer", "expires_in", lifetime));
    }

    /**
     * Allowed only when the subject is granted every action on every resource asked about.
     */
    private boolean isAllowed(JsonNode evaluation) {
        JsonNode granted = settings.path("clients").path(evaluation.path("subject").asText()).path("actions");
        List<String> resources = texts(evaluation.path("resources").fieldNames());
        return resources.stream().allMatch(resource ->
                texts(granted.path(resource).elements()).containsAll(texts(evaluation.path("resources").path(resource).elements())));
    }

    private void events(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!path.equals("/events") && !path.equals("/events/batch")) {
            reply(exchange, 404, Map.of("error", "not_found"));
            return;
        }
        if (!isEventsToken(exchange.getRequestHeaders().getFirst("Authorization"))) {
            reply(exchange, 401, Map.of("error", "invalid_token"));
            return;
        }
        JsonNode body = MAPPER.readTree(exchange.getRequestBody());
        JsonNode events = path.equals("/events") ? MAPPER.createArrayNode().add(body) : body.path("events");
        ArrayNode notStored = MAPPER.createArrayNode();
        StringBuilder lines = new StringBuilder();
        for (JsonNode event : events) {
            if (event.path("action").path("uri").isTextual() && event.path("outcome").path("operation_state").isTextual()) {
                lines.append(MAPPER.writeValueAsString(event)).append('\n');
            } else {
                notStored.add(event);
            }
        }
        synchronized (this) {
            Files.writeString(eventsFile, lines, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        ObjectNode answer = MAPPER.createObjectNode();
        if (!notStored.isEmpty()) {
            answer.set("events", notStored);
        }
        reply(exchange, 200, answer);
    }

    /**
     * A bearer token this server signed, unexpired and issued for the events resource.
     */
    private boolean isEventsToken(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return false;
        }
        try {
            SignedJWT jwt = SignedJWT.parse(authorization.substring("Bearer ".length()));
            JWTClaimsSet claims = jwt.getJWTClaimsSet();
            return jwt.verify(new RSASSAVerifier(signingKey.toRSAPublicKey()))
                    && baseUrl().equals(claims.getIssuer())
                    && claims.getExpirationTime() != null && claims.getExpirationTime().after(new Date())
                    && claims.getAudience().contains(settings.path("events-resource").asText());
        } catch (ParseException | JOSEException ex) {
            return false;
        }
    }

    private static List<String> texts(Iterator<?> values) {
        List<String> texts = new ArrayList<>();
        values.forEachRemaining(value -> texts.add(value instanceof JsonNode node ? node.asText() : value.toString()));
        return texts;
    }

    private static String[] basicCredentials(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return new String[] {"", ""};
        }
        String decoded = new String(Base64.getDecoder().decode(authorization.substring("Basic ".length()).trim()),
                StandardCharsets.UTF_8);
        int colon = decoded.indexOf(':');
        return colon < 0 ? new String[] {decoded, ""} : new String[] {decoded.substring(0, colon), decoded.substring(colon + 1)};
    }

    private static Map<String, String> queryParameters(String rawQuery) {
        Map<String, String> parameters = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] nameAndValue = pair.split("=", 2);
                parameters.put(URLDecoder.decode(nameAndValue[0], StandardCharsets.UTF_8),
                        nameAndValue.length > 1 ? URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return parameters;
    }

    private static void reply(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] json = MAPPER.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, json.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(json);
        }
    }
}
