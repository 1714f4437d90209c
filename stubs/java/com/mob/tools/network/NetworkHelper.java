// A small replacement for MobTools' NetworkHelper, written for this project: HTTP through HttpURLConnection.
package com.mob.tools.network;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.UUID;

public class NetworkHelper {

    /** GET with values as the url-encoded query; returns the body, throws on failure or a non-2xx status. */
    public String httpGet(String url, ArrayList<KVPair<String>> values, ArrayList<KVPair<String>> headers,
                          NetworkTimeOut timeout) throws Throwable {
        String query = encode(values);
        if (!query.isEmpty()) url += (url.contains("?") ? "&" : "?") + query;
        return body(open(url, "GET", headers, timeout));
    }

    /** POST of values as a form, or as multipart/form-data when file (name and file path) is given. */
    public String httpPost(String url, ArrayList<KVPair<String>> values, KVPair<String> file,
                           ArrayList<KVPair<String>> headers, NetworkTimeOut timeout) throws Throwable {
        HttpURLConnection conn = open(url, "POST", headers, timeout);
        conn.setDoOutput(true);
        if (file == null) {
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(encode(values).getBytes("UTF-8"));
            }
        } else {
            String boundary = UUID.randomUUID().toString();
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            try (OutputStream out = conn.getOutputStream()) {
                if (values != null) {
                    for (KVPair<String> v : values) {
                        out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + v.name
                                + "\"\r\n\r\n" + v.value + "\r\n").getBytes("UTF-8"));
                    }
                }
                File f = new File(file.value);
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + file.name
                        + "\"; filename=\"" + f.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n")
                        .getBytes("UTF-8"));
                try (InputStream in = new FileInputStream(f)) {
                    copy(in, out);
                }
                out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
            }
        }
        return body(conn);
    }

    private static HttpURLConnection open(String url, String method, ArrayList<KVPair<String>> headers,
                                          NetworkTimeOut timeout) throws Throwable {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        NetworkTimeOut t = timeout == null ? new NetworkTimeOut() : timeout;
        conn.setConnectTimeout(t.connectionTimeout);
        conn.setReadTimeout(t.readTimeout);
        conn.setRequestMethod(method);
        if (headers != null) {
            for (KVPair<String> h : headers) conn.setRequestProperty(h.name, h.value);
        }
        return conn;
    }

    private static String body(HttpURLConnection conn) throws Throwable {
        try {
            int code = conn.getResponseCode();
            InputStream in = code >= 200 && code < 300 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream i = in) {
                    copy(i, buf);
                }
            }
            String text = buf.toString("UTF-8");
            if (code < 200 || code >= 300) throw new Throwable("HTTP " + code + ": " + text);
            return text;
        } finally {
            conn.disconnect();
        }
    }

    private static String encode(ArrayList<KVPair<String>> values) throws Throwable {
        StringBuilder sb = new StringBuilder();
        if (values != null) {
            for (KVPair<String> v : values) {
                if (sb.length() > 0) sb.append('&');
                sb.append(URLEncoder.encode(v.name, "UTF-8")).append('=')
                        .append(v.value == null ? "" : URLEncoder.encode(v.value, "UTF-8"));
            }
        }
        return sb.toString();
    }

    private static void copy(InputStream in, OutputStream out) throws Throwable {
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) != -1; ) out.write(b, 0, n);
    }
}
