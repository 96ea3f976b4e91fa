package oracle.dbtools.ords.mcp;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonValue;

import java.io.StringReader;
import java.util.Objects;

/** Builds JSON-P values from compact Java text blocks instead of a large API chain. */
public final class JsonTextBlocks {

    private JsonTextBlocks() {
    }

    /** Returns a reusable empty object for optional MCP values not modeled as typed records. */
    public static JsonObject emptyObject() {
        return EMPTY_OBJECT;
    }

    /** Returns a JSON boolean literal. */
    public static String literal(boolean value) {
        return Boolean.toString(value);
    }

    /** Returns an integer literal safe for framework-generated substitutions. */
    public static String literal(int value) {
        // Decimal digits are always a valid JSON number, so no quoting or escaping is needed.
        return Integer.toString(value);
    }

    /** Returns a JSON string literal. */
    public static String literal(String value) {
        // Null becomes the bare JSON literal null. Anything else is quoted and escaped by JSON-P,
        // so text containing a quote or backslash cannot break the surrounding template.
        return value == null ? "null" : Json.createValue(value).toString();
    }

    /** Returns a JSON-generated value literal for {@code String.formatted} substitution. */
    public static String literal(JsonValue value) {
        // Null becomes the JSON literal null. Any other value is serialized by JSON-P, so its text
        // is already valid JSON.
        return value == null ? "null" : value.toString();
    }

    /** Parses {@code json} as a single top-level JSON array. */
    public static JsonArray array(String json) {
        try (JsonReader reader = Json.createReader(new StringReader(requireJson(json)))) {
            // Reading fails if the top-level value is not an array, so callers never get a
            // different JSON type back.
            return reader.readArray();
        }
    }

    /** Formats a JSON array text block; string substitutions must use {@code JsonTextBlocks.literal}. */
    public static JsonArray arrayTemplate(String template, Object... values) {
        // The template goes through String.formatted before parsing, so a literal percent sign in
        // the JSON must be written as %%. Raw strings substituted with %s would produce invalid or
        // injected JSON.
        return array(requireJson(template).formatted(values));
    }

    /** Parses {@code json} and fails if it is not a single top-level JSON object. */
    public static JsonObject object(String json) {
        try (JsonReader reader = Json.createReader(new StringReader(requireJson(json)))) {
            // Reading fails if the top-level value is not an object.
            return reader.readObject();
        }
    }

    /** Formats a JSON object text block; string substitutions must use {@code JsonTextBlocks.literal}. */
    public static JsonObject objectTemplate(String template, Object... values) {
        // The same formatting rules as arrayTemplate apply: escape literal percent signs as %% and
        // pass strings through literal().
        return object(requireJson(template).formatted(values));
    }

    /** Parses {@code json} as one top-level JSON value. */
    public static JsonValue value(String json) {
        try (JsonReader reader = Json.createReader(new StringReader(requireJson(json)))) {
            return reader.readValue();
        }
    }

    private static String requireJson(String json) {
        return Objects.requireNonNull(json, "json");
    }

    /**
     * JSON-P objects are immutable, so this one parsed instance can be handed to every caller. It
     * is declared last, yet static initialization still completes before any outside call to
     * emptyObject.
     */
    private static final JsonObject EMPTY_OBJECT = object("{}");
}
