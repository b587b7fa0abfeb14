// Stand-in for the app's Qiniu storage settings: bucket, upload token and download domain of the stand-in server.
package com.qiniu.conf;

import java.net.URI;

public class Conf {
    private static String BUCKET_NAME;

    /** The storage server: the `yuki.server` setting, or the stand-in server's default address. */
    public static String getServer() {
        return System.getProperty("yuki.server", "http://127.0.0.1:8090");
    }

    public static void setBUCKET_NAME(String bucketName) {
        BUCKET_NAME = bucketName;
    }

    /** An upload token for the bucket, valid for an hour. */
    public static String getToken() {
        return BUCKET_NAME + ":" + (System.currentTimeMillis() / 1000 + 3600);
    }

    /** host:port under which uploaded keys are served. */
    public static String getDomain() {
        return URI.create(getServer()).getRawAuthority();
    }
}
