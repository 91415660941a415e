/*
 * Tests HttpClient against an embedded HttpServer on the loopback address, and the URL helpers
 * UrlParser and Urls. The handler echoes the method, URI and Content-Type header, then the request
 * body, and answers 200 only when the Authorization header matches a fixed Basic value, otherwise
 * 401.
 */
package com.cydevia.core.util.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class HttpClientTest {

    @Test
    public void getAndPostWithBasicAuth() throws Exception {
        // Port 0 lets the system pick a free port, read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            boolean authorized = "Basic dXNlcjpzZWNyZXQ=".equals(exchange.getRequestHeaders().getFirst("Authorization"));
            byte[] reply = (exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("Content-Type")
                    + "\n" + body).getBytes(StandardCharsets.UTF_8);
            // The length is taken from the encoded bytes, so multi-byte UTF-8 characters are
            // counted correctly.
            exchange.sendResponseHeaders(authorized ? 200 : 401, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://localhost:" + server.getAddress().getPort();
            IHttpClient client = new HttpClient();

            IHttpClient.IHttpGetMethod get = client.createGetMethod();
            get.setBasicAuth("user", "secret");
            get.execute(base + "/items?id=1");
            assertEquals(IHttpClient.STATUS_OK, get.getResponseCode());
            // A GET sends no Content-Type, so the echo shows "null".
            assertEquals("GET /items?id=1 null\n", get.getResponseData());

            IHttpClient.IHttpPostMethod post = client.createPostMethod();
            post.setBasicAuth("user", "secret");
            // The body holds a line break and non-ASCII letters in UTF-8; the echoed reply must
            // decode back to the same text.
            post.setPostData("text/plain", "line 1\nžluť".getBytes(StandardCharsets.UTF_8));
            post.execute(base + "/post");
            // the body keeps its line breaks
            assertEquals("POST /post text/plain\nline 1\nžluť", post.getResponseData());

            IHttpClient.IHttpGetMethod anonymous = client.createGetMethod();
            try {
                // No basic auth is set, so the server answers 401 and execute may throw.
                anonymous.execute(base + "/");
            } catch (IOException expected) {
                // the 401 body cannot be read, but the code is kept
            }
            assertEquals(401, anonymous.getResponseCode());
            assertEquals("Unauthorized", client.getResponseCodeText(401));
            // -1 is no known status code, so its text is null.
            assertNull(client.getResponseCodeText(-1));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void urlsAreTakenApartAndPutTogether() throws Exception {
        // Trace: %26 becomes &, %25 becomes % and %24 becomes $; "c=k=v" splits only at the first
        // '=', and "d" with no '=' maps to an empty string.
        UrlParser parser = UrlParser.parse("http://host/app?a=1&b=x%26y%25z&price=%2410&c=k=v&d");
        // getCompletePath drops the query part.
        assertEquals("http://host/app", parser.getCompletePath());
        Map<String, String> expected = new LinkedHashMap<>();
        expected.put("a", "1");
        expected.put("b", "x&y%z");
        expected.put("price", "$10");
        expected.put("c", "k=v");
        expected.put("d", "");
        assertEquals(expected, parser.queryData);

        UrlParser built = new UrlParser("/app");
        built.setSubPath("/page");
        built.addQueryData("q", "a&b");
        built.addQueryData("p", "100%");
        // & and % are encoded in values, and parameters stay in the order they were added.
        assertEquals("/app/page?q=a%26b&p=100%25", built.toString());
        assertEquals("a&b", UrlParser.parse(built.toString()).getQueryParam("q"));
        // an escape written literally and trailing '=' survive the round trip
        built.addQueryData("raw", "%20 and %24");
        built.addQueryData("pad", "YQ==");
        UrlParser back = UrlParser.parse(built.toString());
        assertEquals("%20 and %24", back.getQueryParam("raw"));
        assertEquals("YQ==", back.getQueryParam("pad"));
        // An empty string parses to null.
        assertNull(UrlParser.parse(""));

        // getBaseUrl keeps scheme, user info, host and port and drops path, query and fragment.
        assertEquals(new URL("https://user@host:8443"), Urls.getBaseUrl(new URL("https://user@host:8443/a/b?c#d")));
    }
}
