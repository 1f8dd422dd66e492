/*
 * Performs blocking GET and form POST requests through HttpURLConnection; get and post both go
 * through request, which treats a non-null form as the POST body. Callers must run it off the main
 * thread and treat null as every kind of failure.
 */
package com.solvolio.tvlauncher.net;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 与场所服务器通信的极简 HTTP 客户端。
 * 失败（连不上、超时、非 2xx）一律返回 null，由调用方决定如何处理。
 */
public final class ApiClient {

    private ApiClient() {}

    /** GET，返回响应正文；失败返回 null。 */
    public static String get(String url) {
        return request(url, null);
    }

    /** POST 表单（application/x-www-form-urlencoded），返回响应正文；失败返回 null。 */
    public static String post(String url, String form) {
        return request(url, form);
    }

    private static String request(String url, String form) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            // A host that does not answer fails after about 5 s; a stalled reply fails once a
            // single read waits 8 s.
            c.setConnectTimeout(5000);
            c.setReadTimeout(8000);
            if (form != null) {
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = c.getOutputStream();
                out.write(form.getBytes("UTF-8"));
                out.close();
            }
            int code = c.getResponseCode();
            // Any status outside 200–299, such as 404 or 500, returns null without reading the
            // body.
            if (code < 200 || code >= 300) return null;
            InputStream in = c.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[8 * 1024];
            int n;
            while ((n = in.read(b)) > 0) buf.write(b, 0, n);
            in.close();
            // The body is decoded as UTF-8 whatever charset the reply declares.
            return buf.toString("UTF-8");
        } catch (Exception e) {
            return null;
        } finally {
            // Runs on success and failure alike, so every call releases its connection.
            if (c != null) try { c.disconnect(); } catch (Exception ignored) {}
        }
    }
}
