/*
 * Sends single GET or POST requests over HttpURLConnection and keeps the status code and the UTF-8
 * response body in the method object for later reading. execute calls the subclass's sendRequest,
 * then readResponseData. Its finally block records the status code and disconnects even when
 * sending or reading throws. Callers create a method, configure it, call execute, then read
 * getResponseCode and getResponseData. getResponseCodeText maps a code to its reason phrase.
 */
package com.cydevia.core.util.net;

import com.cydevia.core.util.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.httpclient.HttpStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Simple wrapper around HTTP methods
 */
public class HttpClient implements IHttpClient {
    
    @NotNull
    private static final String ENCODING_UTF8 = "UTF-8";

    @NotNull
    public IHttpGetMethod createGetMethod() {
        return new HttpGetMethod();
    }
    
    @NotNull
    public IHttpPostMethod createPostMethod() {
        return new HttpPostMethod();
    }

    private abstract class HttpMethod implements IHttpMethod {
        /**
         * -1 stays until a status code is read, so it stands for "not sent" or "unknown", as the
         * interface promises.
         */
        private int responseCode = -1;
        @Nullable
        private String responseData;

        public void execute(@NotNull String url) throws IOException {
            URL target = new URL(url);
            HttpURLConnection con = (HttpURLConnection) target.openConnection();
            try {
                sendRequest(con);
                readResponseData(con);
            } catch (IOException e) {
                throw e;
            } finally {
                // Reading the code in finally keeps it for error statuses: a 404 makes
                // getInputStream throw inside readResponseData, yet responseCode still becomes 404
                // before the exception leaves execute.
                readResponseCode(con);
                con.disconnect();
            }
        }

        protected abstract void sendRequest(@NotNull HttpURLConnection con) throws IOException;

        protected void readResponseCode(@NotNull HttpURLConnection con) {
            // getResponseCode can throw itself, for example when no connection was made;
            // swallowing that keeps the original exception from execute intact.
            try {
                responseCode = con.getResponseCode();
            } catch (Exception ex) {
                // ignore; leave responseCode unchanged
            }
        }

        protected void readResponseData(@NotNull HttpURLConnection con)
                throws IOException {
            StringBuilder response = new StringBuilder();
            BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream(), ENCODING_UTF8));
            try {
                char[] buffer = new char[4096];
                int read;
                // Read in blocks, so line breaks stay as the server sent them.
                while ((read = in.read(buffer)) != -1) {
                    response.append(buffer, 0, read);
                }
            } finally {
                in.close();
            }
            // Assigned only after the whole body was read, so a failed read leaves the previous
            // value (null on a first call).
            responseData = response.toString();
        }

        public int getResponseCode() {
            return responseCode;
        }

        @Nullable
        public String getResponseData() {
            return responseData;
        }
    }

    private class HttpGetMethod extends HttpMethod implements IHttpGetMethod {

        private boolean basicAuth;
        @Nullable
        private String user;
        @Nullable
        private String password;

        public void setBasicAuth(@NotNull String user, @NotNull String password) {
            basicAuth = true;
            this.user = user;
            this.password = password;
        }

        protected void sendRequest(@NotNull HttpURLConnection con) throws IOException {
            con.setRequestMethod("GET");
            if (basicAuth) {
                // Credentials are joined as "user:password" and Base64-encoded for the Basic
                // scheme; getBytes uses the platform default charset.
                String authString = user + ":" + password;
                String authStringEnc = Base64.encodeBytes(authString.getBytes());
                con.setRequestProperty("Authorization", "Basic " + authStringEnc);
            }
        }
    }

    private class HttpPostMethod extends HttpMethod implements IHttpPostMethod {
        private String type;
        private byte[] data;

        private boolean basicAuth;
        private String user;
        private String password;

        public void setPostData(@NotNull String type, @NotNull byte[] data) {
            this.type = type;
            this.data = data;
        }

        public void setBasicAuth(@NotNull String user, @NotNull String password) {
            basicAuth = true;
            this.user = user;
            this.password = password;
        }

        protected void sendRequest(@NotNull HttpURLConnection con) throws IOException {
            con.setRequestMethod("POST");
            if (basicAuth) {
                String authString = user + ":" + password;
                String authStringEnc = Base64.encodeBytes(authString.getBytes());
                con.setRequestProperty("Authorization", "Basic " + authStringEnc);
            }
            // Without setPostData the POST goes out with no body and no content headers; the given
            // type is sent as both Content-Type and Accept.
            if (data != null) {
                con.setRequestProperty("Content-Type", type);
                con.setRequestProperty("Accept", type);
                con.setRequestProperty("Content-Length", String.valueOf(data.length));
                con.setDoOutput(true);
                // The body must be written here, inside sendRequest, because readResponseData
                // opens the input stream afterwards and that ends the request.
                con.getOutputStream().write(data);
            }
        }
    }

    @Nullable
    public String getResponseCodeText(int responseCode) {
        // Negative codes, such as the initial -1 of a method that never got a response, give null
        // instead of a lookup.
        return responseCode >= 0 ? HttpStatus.getStatusText(responseCode) : null;
    }
    
}
