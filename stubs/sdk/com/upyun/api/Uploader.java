// Stand-in for the UpYun form-upload SDK (no registry serves it): posts a local file with its
// policy and signature as a multipart form to http://v0.api.upyun.com/{bucket}.
package com.upyun.api;

import com.upyun.api.utils.UpYunException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

public class Uploader {

    private static final String API_HOST = "http://v0.api.upyun.com/";

    /**
     * Uploads the file and returns the server's reply body. Throws UpYunException when the file
     * cannot be read or sent, or when the server answers with a status other than 200.
     */
    public static String upload(String policy, String signature, String bucket, String filePath)
            throws UpYunException {
        String boundary = "----upyun" + UUID.randomUUID().toString().replace("-", "");
        HttpURLConnection conn = null;
        try {
            File file = new File(filePath);
            conn = (HttpURLConnection) new URL(API_HOST + bucket).openConnection();
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            OutputStream out = conn.getOutputStream();
            writeField(out, boundary, "policy", policy);
            writeField(out, boundary, "signature", signature);
            write(out, "--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"\r\n"
                    + "Content-Type: application/octet-stream\r\n\r\n");
            InputStream in = new FileInputStream(file);
            try {
                copy(in, out);
            } finally {
                in.close();
            }
            write(out, "\r\n--" + boundary + "--\r\n");
            out.close();

            int code = conn.getResponseCode();
            InputStream body = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String reply = "";
            if (body != null) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                copy(body, buf);
                body.close();
                reply = buf.toString("UTF-8");
            }
            if (code != HttpURLConnection.HTTP_OK) {
                throw new UpYunException(code + " " + reply);
            }
            return reply;
        } catch (IOException e) {
            throw new UpYunException("upload failed", e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static void writeField(OutputStream out, String boundary, String name, String value)
            throws IOException {
        write(out, "--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n"
                + value + "\r\n");
    }

    private static void write(OutputStream out, String s) throws IOException {
        out.write(s.getBytes("UTF-8"));
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
    }
}
