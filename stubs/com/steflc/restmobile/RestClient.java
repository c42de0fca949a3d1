// Stand-in for the restmobile RestClient library: one HTTP request with form parameters, sent with
// HttpURLConnection as an url-encoded form POST.
package com.steflc.restmobile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class RestClient {
    public enum RequestMethod {
        POST
    }

    private final String url;
    private final int timeoutMs;
    private final List<String[]> params = new ArrayList<>();
    private String response;
    private String errorMessage;

    public RestClient(String url, int timeoutMs) {
        this.url = url;
        this.timeoutMs = timeoutMs;
    }

    public void AddParam(String name, String value) {
        params.add(new String[]{name, value});
    }

    /**
     * Sends the request and keeps the answer's body and status message (the error body for an error
     * status). A failed connection keeps its message in getErrorMessage and is thrown.
     */
    public void Execute(RequestMethod method) throws Exception {
        String form = encodeParams();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            connection.setRequestMethod(method.name());
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(form.getBytes("UTF-8"));
            out.close();
            int responseCode = connection.getResponseCode();
            errorMessage = connection.getResponseMessage();
            InputStream in = responseCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            response = in == null ? null : readAll(in);
        } catch (IOException e) {
            errorMessage = e.toString();
            throw e;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private String encodeParams() throws IOException {
        StringBuilder sb = new StringBuilder();
        for (String[] p : params) {
            if (sb.length() > 0) sb.append('&');
            sb.append(URLEncoder.encode(p[0], "UTF-8")).append('=')
                    .append(p[1] == null ? "" : URLEncoder.encode(p[1], "UTF-8"));
        }
        return sb.toString();
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = in.read(chunk)) != -1) buf.write(chunk, 0, n);
        in.close();
        return buf.toString("UTF-8");
    }

    public String getResponse() {
        return response;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
