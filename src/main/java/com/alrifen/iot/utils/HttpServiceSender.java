/*
 * Sends one JSON body by HTTP PUT with a userKey header and returns the status code as text
 * together with the reply body, or null when the exchange fails with an IOException.
 */
package com.alrifen.iot.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpServiceSender {
    private static final Logger LOGGER = LoggerFactory.getLogger(HttpServiceSender.class);

    /**
     * PUT JSON 到平台
     * @return {HTTP 状态码, 应答内容}, 平台不可达时为 null
     */
    public static String[] doPut(String url, String userKey, String body) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("PUT");
            conn.setConnectTimeout(5000);
            // An unreachable or silent platform ends in a SocketTimeoutException after 5 s, which
            // is an IOException, so the method returns null.
            conn.setReadTimeout(5000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            conn.setRequestProperty("userKey", userKey);
            // Writing the body sends the request; the stream is closed before the response code is
            // read.
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int status = conn.getResponseCode();
            // Statuses of 400 and up are read from the error stream, so a 404 still returns
            // {"404", body} instead of null; getErrorStream may return null, which gives an empty
            // body.
            try (InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream()) {
                String response = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
                // Element 0 is the status as decimal text and element 1 is the UTF-8 body;
                // NodeDevice.putNode reads only element 1.
                return new String[]{status + "", response};
            }
        } catch (IOException e) {
            LOGGER.error("put " + url + " error:" + e.getMessage());
            return null;
        }
    }
}
