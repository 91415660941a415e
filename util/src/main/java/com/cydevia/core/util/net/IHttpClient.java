package com.cydevia.core.util.net;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Creates request objects. Each one keeps the response code and body of its last execute call.
 */
public interface IHttpClient {
    
    /**
     * Compare with getResponseCode(), which returns -1 before any response code was read.
     */
    int STATUS_OK = 200;
    
    interface IHttpMethod {
        /** Returns the HTTP response code or -1 if the request has not been send yet or the response code can not be determined. */
        int getResponseCode();
        /** Returns the raw HTTP response data or null if the request has not been send yet or the response data can not be determined. */
        @Nullable
        String getResponseData();
        
        /** Execute request */
        void execute(@NotNull String url) throws IOException;
    }
    
    interface IHttpGetMethod extends IHttpMethod {
        /** Use basic HTTP authentication. */
        void setBasicAuth(@NotNull String user, @NotNull String password);
    }

    interface IHttpPostMethod extends IHttpMethod {
        /** Set posted data. */
        void setPostData(@NotNull String type, @NotNull byte[] data);
        /** Use basic HTTP authentication. */
        void setBasicAuth(@NotNull String user, @NotNull String password);
    }

    @NotNull IHttpGetMethod createGetMethod();
    @NotNull IHttpPostMethod createPostMethod();
    
    @Nullable String getResponseCodeText(int responseCode);
}
