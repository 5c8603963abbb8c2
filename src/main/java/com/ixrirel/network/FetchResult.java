/*
 * Gson target for fetchByUrl replies, read from the content and contentType keys.
 */
package com.ixrirel.network;

public class FetchResult {
    String content;
    String contentType;

    public String getContentType() {
        return contentType;
    }

    public String getContent() {
        return content;
    }

}
