package oracle.dbtools.common.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.util.List;

import org.junit.jupiter.api.Test;

import oracle.dbtools.common.mime.ContentType;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.uri.Origins;

/**
 * Rules of the text utilities that error pages, headers, forwarding and settings rest on.
 */
class TextRulesTest {

    @Test
    void templateReplacesNamedParametersOnly() {
        final Template page = new Template("<style>p { margin: 0 }</style><p>{statusCode} {unknown} {statusCode}</p>");
        assertEquals(List.of("statusCode", "unknown"), page.parameters());
        assertEquals("<style>p { margin: 0 }</style><p>$1 {unknown} $1</p>", page.encode("statusCode", "$1"));
    }

    @Test
    void textSplitsAndTruncatesOnCharacters() {
        assertArrayEquals(new String[] { "a", "b c" }, Text.commaDelimited(" a, ,b c ,"));
        assertArrayEquals(new String[0], Text.commaDelimited(null));
        // 'é' takes two bytes in UTF-8 and is not split
        assertEquals("aé", Text.truncate("aébc", 3));
        assertEquals("a", Text.truncate("aébc", 2));
        assertEquals("&lt;a href=&quot;x&quot;&gt;", Text.escapeHtml("<a href=\"x\">"));
    }

    @Test
    void conversionsAndEncodings() {
        assertEquals(Boolean.TRUE, PrimitiveTypes.valueOf(" true ", Boolean.class));
        assertEquals(Long.valueOf(42), PrimitiveTypes.valueOf("42", Long.class, true));
        assertThrows(IllegalArgumentException.class, () -> PrimitiveTypes.valueOf("99999999999999999999", Long.class, true));
        assertEquals(Integer.valueOf(1), PrimitiveTypes.valueOf(Boolean.TRUE, Integer.class));
        final byte[] bytes = { (byte) 0xfb, (byte) 0xff, 1 };
        assertEquals("-_8B", Base64.byteArrayToSafeBase64(bytes));
        assertArrayEquals(bytes, Base64.safeBase64ToByteArray("-_8B"));
        assertArrayEquals(new byte[] { 1 }, Base64.safeBase64ToByteArray("AQ.."));
        assertEquals("/p?keep=1", QueryString.parse("/p?offset=5&keep=1&limit=2").remove("offset").remove("limit").toString());
    }

    @Test
    void forwardsStayWithinTheContextPath() {
        final URI context = URI.create("http://h:8080/ords/");
        assertTrue(URIs.within(context, URI.create("http://h:8080/ords/hr/emp")));
        assertFalse(URIs.within(context, URI.create("http://h:8080/ordsx/hr")));
        assertFalse(URIs.within(context, URI.create("http://h:8080/ords/../admin")));
        assertFalse(URIs.within(context, URI.create("http://other:8080/ords/hr")));
        assertEquals("hr/emp?q=1", URIs.relativeTo("http://h:8080/ords/", "http://h:8080/ords/hr/emp?q=1"));
        assertThrows(URIs.IllegalURIException.class, () -> URIs.create("http://h/a b"));
    }

    @Test
    void mediaTypesAndOrigins() {
        assertTrue(ContentType.contentType("Application/JSON; charset=UTF-8").matches(ContentTypes.JSON));
        assertThrows(ContentType.IllegalContentTypeException.class, () -> ContentType.contentType("json"));
        assertTrue(ContentTypes.isTextual("application/problem+json"));
        assertFalse(ContentTypes.isTextual("image/png"));
        assertEquals("https://example.com", Origins.normalize("HTTPS://Example.com:443"));
        assertEquals("http://example.com:8080", Origins.normalize("http://example.com:8080"));
        assertEquals(null, Origins.normalize("https://example.com/path"));
    }
}
