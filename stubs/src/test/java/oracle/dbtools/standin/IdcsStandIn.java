package oracle.dbtools.standin;

import com.sun.net.httpserver.HttpExchange;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for one identity domain's admin REST API (plain, in memory): client-credentials tokens
 * for registered clients, and SCIM-like resources (Users, Apps, AppRoles, Grants, IdentityProviders,
 * the default IdP rule, policies, settings...) created with POST (201), read, patched with PatchOp
 * operations, replaced and deleted (204). Users keep a password for UserPasswordChanger and an
 * active flag for UserStatusChanger. Admin calls need a bearer token issued here or given by the
 * test.
 */
public class IdcsStandIn extends LoopbackServer {

    /** Resources by type ("Users", "Apps"...), then by id. */
    public final Map<String, Map<String, JsonObject>> resources = new ConcurrentHashMap<>();
    private final Map<String, String> clientSecrets = new ConcurrentHashMap<>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    public IdcsStandIn(String domainHost) throws IOException {
        seed("AppRoles", "r1", Json.createObjectBuilder().add("displayName", "Identity Domain Administrator"));
        String[] roles = { "Signin", "Reset Password", "Self Registration", "Forgot Password", "Me", "Verify Email" };
        for (int i = 0; i < roles.length; i++) {
            seed("AppRoles", "r" + (i + 2), Json.createObjectBuilder().add("displayName", roles[i]));
        }
        seed("Rules", "DefaultIDPRule", Json.createObjectBuilder().add("return", Json.createArrayBuilder()));
        seed("Policies", "DefaultSignOnPolicy", Json.createObjectBuilder().add("active", false));
        seed("Settings", "Settings", Json.createObjectBuilder().add("signingCertPublicAccess", false));
        seed("PasswordPolicies", "PasswordPolicy", Json.createObjectBuilder().add("minLength", 8).add("maxLength", 40)
                .add("minUpperCase", 1).add("minLowerCase", 1).add("minNumerals", 1));
        seed("IdentityProviders", "UserNamePassword", Json.createObjectBuilder().add("partnerName", "Username-Password").add("type", "LOCAL"));
        on("POST", "/oauth2/v1/token", (ex, m) -> token(ex));
        on("POST", "/admin/v1/Users/\\.search", (ex, m) -> admin(ex, () -> search(ex)));
        on("PUT", "/admin/v1/UserStatusChanger/([^/]+)", (ex, m) -> admin(ex, () -> userStatus(ex, m)));
        on("PUT", "/admin/v1/UserPasswordChanger/([^/]+)", (ex, m) -> admin(ex, () -> userPassword(ex, m)));
        on("PUT", "/admin/v1/AppStatusChanger/([^/]+)", (ex, m) -> admin(ex, () -> changeStatus(ex, "Apps", m.group(1))));
        on("POST", "/admin/v1/([A-Za-z]+)", (ex, m) -> admin(ex, () -> create(ex, m.group(1))));
        on("GET", "/admin/v1/([A-Za-z]+)", (ex, m) -> admin(ex, () -> list(ex, m.group(1))));
        on("GET", "/admin/v1/([A-Za-z]+)/([^/]+)", (ex, m) -> admin(ex, () -> found(ex, m, 200, null)));
        on("PATCH", "/admin/v1/([A-Za-z]+)/([^/]+)", (ex, m) -> admin(ex, () -> found(ex, m, 200, patch(ex))));
        on("DELETE", "/admin/v1/([A-Za-z]+)/([^/]+)", (ex, m) -> admin(ex, () -> delete(ex, m)));
        standFor("https://" + domainHost);
    }

    /** Registers a client that may obtain tokens with client_credentials. */
    public IdcsStandIn client(String clientId, String clientSecret) {
        clientSecrets.put(clientId, clientSecret);
        return this;
    }

    /** Accepts this bearer token on admin calls (the caller's token of the setup job). */
    public IdcsStandIn acceptToken(String token) {
        tokens.add(token);
        return this;
    }

    public List<JsonObject> all(String type) {
        return new ArrayList<>(resources.getOrDefault(type, Map.of()).values());
    }

    private void seed(String type, String id, JsonObjectBuilder resource) {
        resources.computeIfAbsent(type, t -> new LinkedHashMap<>()).put(id, resource.add("id", id).build());
    }

    private interface Action {
        void run() throws IOException;
    }

    private void admin(HttpExchange ex, Action action) throws IOException {
        String authorization = ex.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !tokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
            json(ex, 401, error("Not authorized"));
            return;
        }
        synchronized (resources) {
            action.run();
        }
    }

    private static JsonObject error(String detail) {
        return Json.createObjectBuilder().add("detail", detail).build();
    }

    private void token(HttpExchange ex) throws IOException {
        Map<String, String> form = formBody(ex);
        String authorization = ex.getRequestHeaders().getFirst("Authorization");
        String[] basic = authorization == null || !authorization.startsWith("Basic ") ? new String[0]
                : new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        // Only the client_credentials grant with the client authenticated by HTTP Basic is
        // accepted, so a client secret sent in the form body gets invalid_client here; OAuth 2.0
        // servers such as the service also accept client credentials posted in the body.
        if (!"client_credentials".equals(form.get("grant_type")) || basic.length != 2
                || !basic[1].equals(clientSecrets.get(basic[0]))) {
            json(ex, 401, Json.createObjectBuilder().add("error", "invalid_client").build());
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        json(ex, 200, Json.createObjectBuilder().add("access_token", token).add("token_type", "Bearer").build());
    }

    private void create(HttpExchange ex, String type) throws IOException {
        JsonObject body = jsonBody(ex);
        // a user is addressed by its OCID
        String id = ("Users".equals(type) ? "ocid1.user." : "") + UUID.randomUUID().toString().replace("-", "");
        JsonObjectBuilder resource = Json.createObjectBuilder(body).add("id", id)
                .add("meta", Json.createObjectBuilder().add("created", Instant.now().toString()));
        if ("Users".equals(type)) {
            JsonObject email = body.getJsonArray("emails").getJsonObject(0);
            resource.add("ocid", id).add("active", true)
                    .add("emails", Json.createArrayBuilder().add(Json.createObjectBuilder(email).add("verified", false)));
        } else if ("Apps".equals(type) && body.getBoolean("isOAuthClient", false)) {
            String secret = UUID.randomUUID().toString();
            clientSecrets.put(id, secret);
            resource.add("name", id).add("clientSecret", secret);
        }
        JsonObject created = resource.build();
        resources.computeIfAbsent(type, t -> new LinkedHashMap<>()).put(id, created);
        json(ex, 201, withoutPassword(created));
    }

    private static JsonObject withoutPassword(JsonObject resource) {
        return Json.createObjectBuilder(resource).remove("password").build();
    }

    /** Lists a type, applying a filter of the form {@code attr sw "value"}. */
    private void list(HttpExchange ex, String type) throws IOException {
        Map<String, String> query = form(ex.getRequestURI().getRawQuery());
        List<JsonObject> matching = filter(all(type), query.get("filter"));
        // The list route returns every match in one page and ignores startIndex and count in the
        // query, whereas SCIM pages a list by those parameters.
        json(ex, 200, page(matching, 1, matching.size()));
    }

    private void search(HttpExchange ex) throws IOException {
        JsonObject request = jsonBody(ex);
        List<JsonObject> matching = filter(all("Users"), request.getString("filter", null));
        json(ex, 200, page(matching, request.getInt("startIndex", 1), request.getInt("count", 50)));
    }

    private static JsonObject page(List<JsonObject> matching, int startIndex, int count) {
        var items = Json.createArrayBuilder();
        List<JsonObject> shown = matching.subList(Math.min(startIndex - 1, matching.size()),
                Math.min(startIndex - 1 + count, matching.size()));
        shown.forEach(item -> items.add(withoutPassword(item)));
        return Json.createObjectBuilder().add("Resources", items).add("totalResults", matching.size())
                .add("startIndex", startIndex).add("itemsPerPage", shown.size()).build();
    }

    /** Keeps resources for which any "attr sw \"value\"" clause of the filter holds. */
    private static List<JsonObject> filter(List<JsonObject> items, String filter) {
        if (filter == null) {
            return items;
        }
        // Only sw clauses are read, and a resource is kept when any one of them holds: and/or are
        // not honoured, other operators such as eq are ignored, and a filter with no sw clause
        // keeps nothing, unlike a SCIM filter, which applies every operator and its logic.
        Matcher clause = Pattern.compile("(\\w+) sw \"((?:[^\"\\\\]|\\\\.)*)\"").matcher(filter);
        Map<String, String> clauses = new LinkedHashMap<>();
        while (clause.find()) {
            clauses.put(clause.group(1), clause.group(2).replace("\\\"", "\"").replace("\\\\", "\\"));
        }
        List<JsonObject> kept = new ArrayList<>();
        for (JsonObject item : items) {
            if (clauses.entrySet().stream().anyMatch(c -> item.get(c.getKey()) instanceof JsonString s
                    && s.getString().startsWith(c.getValue()))) {
                kept.add(item);
            }
        }
        return kept;
    }

    private JsonObject resource(Matcher m) {
        return resources.getOrDefault(m.group(1), Map.of()).get(m.group(2));
    }

    private void found(HttpExchange ex, Matcher m, int status, JsonObject patched) throws IOException {
        JsonObject resource = resource(m);
        if (resource == null) {
            json(ex, 404, error("Resource not found"));
            return;
        }
        if (patched != null) {
            for (JsonValue op : patched.getJsonArray("Operations")) {
                resource = apply(resource, op.asJsonObject());
            }
            resources.get(m.group(1)).put(m.group(2), resource);
        }
        json(ex, status, withoutPassword(resource));
    }

    private static JsonObject patch(HttpExchange ex) throws IOException {
        return jsonBody(ex);
    }

    private void delete(HttpExchange ex, Matcher m) throws IOException {
        if (resources.getOrDefault(m.group(1), Map.of()).remove(m.group(2)) == null) {
            json(ex, 404, error("Resource not found"));
            return;
        }
        send(ex, 204, null, null);
    }

    private void changeStatus(HttpExchange ex, String type, String id) throws IOException {
        JsonObject resource = resources.getOrDefault(type, Map.of()).get(id);
        if (resource == null) {
            json(ex, 404, error("Resource not found"));
            return;
        }
        JsonObject updated = Json.createObjectBuilder(resource).add("active", jsonBody(ex).getBoolean("active")).build();
        resources.get(type).put(id, updated);
        json(ex, 200, withoutPassword(updated));
    }

    private void userStatus(HttpExchange ex, Matcher m) throws IOException {
        changeStatus(ex, "Users", m.group(1));
    }

    private void userPassword(HttpExchange ex, Matcher m) throws IOException {
        JsonObject user = resources.getOrDefault("Users", Map.of()).get(m.group(1));
        JsonObject request = jsonBody(ex);
        if (user == null || !user.getString("password", "").equals(request.getString("oldPassword", null))) {
            json(ex, user == null ? 404 : 400, error("Password change refused"));
            return;
        }
        resources.get("Users").put(m.group(1), Json.createObjectBuilder(user).add("password", request.getString("password")).build());
        json(ex, 200, Json.createObjectBuilder().add("id", m.group(1)).build());
    }

    /** One PatchOp operation; "urn:...:Schema:attr" names an attribute of an extension object. */
    private static JsonObject apply(JsonObject resource, JsonObject op) {
        String path = op.getString("path");
        List<String> names;
        int extension = path.startsWith("urn:") ? path.lastIndexOf(':') : -1;
        if (extension > 0 && !resource.containsKey(path)) {
            names = List.of(path.substring(0, extension), path.substring(extension + 1));
        } else {
            // Paths are split on dots only, so SCIM value filters in a path, such as emails[type
            // eq "work"], are not understood here.
            names = Arrays.asList(path.split("\\."));
        }
        // Every op other than remove sets the value, so add on a multi-valued attribute replaces
        // the whole array instead of appending to it as SCIM's add does.
        return set(resource, names, "remove".equals(op.getString("op")) ? null : op.get("value"));
    }

    private static JsonObject set(JsonObject object, List<String> names, JsonValue value) {
        JsonObjectBuilder builder = Json.createObjectBuilder(object == null ? JsonValue.EMPTY_JSON_OBJECT : object);
        String name = names.get(0);
        if (names.size() > 1) {
            JsonValue inner = object == null ? null : object.get(name);
            builder.add(name, set(inner instanceof JsonObject o ? o : null, names.subList(1, names.size()), value));
        } else if (value == null) {
            builder.remove(name);
        } else {
            builder.add(name, value);
        }
        return builder.build();
    }

    /** Ids listed under one entry ("SocialIDPs"...) of the default IdP rule. */
    public JsonArray ruleEntry(String name) {
        for (JsonValue entry : resources.get("Rules").get("DefaultIDPRule").getJsonArray("return")) {
            if (name.equals(entry.asJsonObject().getString("name"))) {
                return Json.createReader(new StringReader(entry.asJsonObject().getString("value"))).readArray();
            }
        }
        return null;
    }
}
