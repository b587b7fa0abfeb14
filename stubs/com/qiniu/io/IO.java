// Stand-in for Qiniu's IO uploader: posts a file to the stand-in server's upload endpoint.
package com.qiniu.io;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.qiniu.auth.JSONObjectRet;
import com.qiniu.conf.Conf;

import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class IO {
    /**
     * Reads the file behind uri and uploads it under key on a background thread; the server's JSON
     * reply goes to ret.onSuccess, any failure to ret.onFailure, both on the main thread.
     */
    public static void putFile(final Context context, final String upToken, final String key,
                               final Uri uri, final PutExtra extra, final JSONObjectRet ret) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    StringBuilder query = new StringBuilder("/upload?token=").append(URLEncoder.encode(upToken, "UTF-8"))
                            .append("&key=").append(URLEncoder.encode(key, "UTF-8"));
                    // Only extra.params are sent in this stub; checkCrc is ignored, unlike the
                    // Qiniu SDK, which uses it to compute and send a CRC32 of the file.
                    for (Map.Entry<String, String> param : extra.params.entrySet()) {
                        query.append('&').append(URLEncoder.encode(param.getKey(), "UTF-8"))
                                .append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
                    }
                    byte[] body;
                    try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                        body = in.readAllBytes();
                    }
                    // The file goes as the raw request body to Conf.getServer() in this stub, not
                    // as the multipart form the Qiniu SDK posts to its upload host.
                    HttpURLConnection connection = (HttpURLConnection) new URL(Conf.getServer() + query).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setFixedLengthStreamingMode(body.length);
                    OutputStream out = connection.getOutputStream();
                    out.write(body);
                    out.close();
                    int code = connection.getResponseCode();
                    String reply;
                    try (InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                        reply = in == null ? "" : new String(in.readAllBytes(), "UTF-8");
                    }
                    if (code != 200) {
                        throw new Exception("Upload failed with HTTP " + code + ": " + reply);
                    }
                    final JSONObject resp = new JSONObject(reply);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ret.onSuccess(resp);
                        }
                    });
                } catch (final Exception e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ret.onFailure(e);
                        }
                    });
                }
            }
        }).start();
    }
}
