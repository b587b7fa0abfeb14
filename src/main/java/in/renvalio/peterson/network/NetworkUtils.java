/*
 * Holds one shared HttpClient with pooled connections for the app's requests, plus connectivity
 * checks. httpQuery can point a request at another server, builds it with UTF-8 parameters and
 * buffers the reply body. The connectivity helpers read the active network. No instances are made;
 * every member is static.
 */
package in.renvalio.peterson.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Map;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.Consts;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;

public final class NetworkUtils {

    /**
     * Android's own org.apache.http.conn.ssl classes hide HttpClient's, so its default https
     * factory can't load; https gets a TLS layer from javax.net.ssl that checks the host name.
     */
    private static final HttpClient client = HttpClients.custom().setConnectionManager(new PoolingHttpClientConnectionManager(
            RegistryBuilder.<ConnectionSocketFactory>create()
                    .register("http", PlainConnectionSocketFactory.getSocketFactory())
                    .register("https", new PlainConnectionSocketFactory() {
                        @Override
                        public Socket connectSocket(int timeout, Socket socket, HttpHost host, InetSocketAddress remote,
                                InetSocketAddress local, HttpContext context) throws IOException {
                            // super.connectSocket opens the plain TCP connection, and createSocket
                            // layers TLS over it for the host name and port. autoClose true makes
                            // closing the TLS socket close the TCP one too.
                            SSLSocket tls = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(
                                    super.connectSocket(timeout, socket, host, remote, local, context), host.getHostName(), remote.getPort(), true);
                            SSLParameters parameters = tls.getSSLParameters();
                            // With HTTPS set, the handshake also checks that the certificate
                            // matches the host name.
                            parameters.setEndpointIdentificationAlgorithm("HTTPS");
                            tls.setSSLParameters(parameters);
                            // Handshaking here makes a TLS or certificate failure throw from the
                            // connect step as an IOException, not later on the first read.
                            tls.startHandshake();
                            return tls;
                        }
                    }).build())).build();

    private NetworkUtils() {
    }

    /**
     * Sends the request and returns the reply with its body already read, so the connection is
     * free again. When the JVM property yuki.server is set (e.g. http://127.0.0.1:8090), every
     * request goes to that server, keeping the URL's path and query.
     */
    public static HttpResponse httpQuery(HttpRequest request) throws IOException {
        String url = request.url;
        String server = System.getProperty("yuki.server");
        if (server != null && server.length() > 0) {
            int pathStart = url.indexOf('/', url.indexOf("://") + 3);
            url = server + (pathStart < 0 ? "" : url.substring(pathStart));
        }
        // Parameters are encoded as UTF-8; for GET the builder puts them in the query, and for
        // POST or PUT in a form body.
        RequestBuilder builder = RequestBuilder.create(request.method).setUri(url).setCharset(Consts.UTF_8);
        if (request.params != null) {
            for (Map.Entry<String, String> param : request.params.entrySet()) {
                builder.addParameter(param.getKey(), param.getValue());
            }
        }
        HttpResponse response = client.execute(builder.build());
        if (response.getEntity() != null) {
            // Reads the whole body into memory, which releases the pooled connection; a reply with
            // no body, such as a 204, is returned as is.
            response.setEntity(new BufferedHttpEntity(response.getEntity()));
        }
        return response;
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        // Only Wi-Fi counts; other connected types, such as mobile, give false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo activeNetwork(Context context) {
        // Null when no network is active, which both checks treat as not connected.
        return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }
}
