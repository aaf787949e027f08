package stubs.webdav;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Stands in for Android's own java.net.HttpURLConnection for http: URLs, which on a device is
 * built on OkHttp. Under Robolectric the JDK's runs instead, and it differs just where
 * app.filetransfer.WebDavConnection.open() relies on Android: it refuses to read the response of a
 * request that set chunked streaming without output (ProtocolException "cannot write to a
 * URLConnection if doOutput=false" on every cloud download) and sends a space in a path raw. This
 * one sends each request through OkHttp, as Android does (path escaped by HttpUrl, a GET with
 * output becomes a POST, error codes throw from getInputStream); the request body is collected
 * and sent when the response is first asked for.
 * Call install() once before the app opens its first http: connection (it sets the JVM's
 * URLStreamHandlerFactory; https: stays the JDK's).
 */
public final class OkHttpUrlConnection extends HttpURLConnection {

    private static final OkHttpClient CLIENT = new OkHttpClient();

    private final Headers.Builder headers = new Headers.Builder();
    private ByteArrayOutputStream body;
    private Response response;

    public static void install() {
        try {
            URL.setURLStreamHandlerFactory(protocol -> "http".equals(protocol) ? new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) {
                    return new OkHttpUrlConnection(u);
                }
            } : null);
        } catch (Error alreadySet) {
            // set once per JVM: an earlier test (or Robolectric sandbox) installed it already
        }
    }

    public OkHttpUrlConnection(URL url) {
        super(url);
    }

    @Override
    public void setRequestProperty(String key, String value) {
        if (connected) {
            throw new IllegalStateException("Already connected");
        }
        headers.removeAll(key);
        if (value != null) {
            headers.add(key, value);
        }
    }

    @Override
    public void addRequestProperty(String key, String value) {
        if (connected) {
            throw new IllegalStateException("Already connected");
        }
        headers.add(key, value);
    }

    @Override
    public String getRequestProperty(String key) {
        return headers.get(key);
    }

    @Override
    public void connect() {
        connected = true;
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        if (!doOutput) {
            throw new ProtocolException("cannot write to a URLConnection if doOutput=false - call setDoOutput(true)");
        }
        if (response != null) {
            throw new ProtocolException("cannot write request body after response has been read");
        }
        connected = true;
        if (body == null) {
            body = new ByteArrayOutputStream();
        }
        return body;
    }

    private Response response() throws IOException {
        if (response == null) {
            connected = true;
            String verb = doOutput && method.equals("GET") ? "POST" : method;
            RequestBody requestBody = body != null || verb.equals("POST") || verb.equals("PUT") || verb.equals("PATCH")
                    ? RequestBody.create(body != null ? body.toByteArray() : new byte[0], null) : null;
            OkHttpClient client = CLIENT.newBuilder()
                    .connectTimeout(getConnectTimeout(), TimeUnit.MILLISECONDS)
                    .readTimeout(getReadTimeout(), TimeUnit.MILLISECONDS)
                    .writeTimeout(getReadTimeout(), TimeUnit.MILLISECONDS)
                    .followRedirects(getInstanceFollowRedirects()).build();
            Request request = new Request.Builder().url(HttpUrl.get(url.toString())).headers(headers.build())
                    .method(verb, requestBody).build();
            response = client.newCall(request).execute();
            responseCode = response.code();
            responseMessage = response.message();
        }
        return response;
    }

    @Override
    public int getResponseCode() throws IOException {
        return response().code();
    }

    @Override
    public String getResponseMessage() throws IOException {
        return response().message();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        Response r = response();
        if (r.code() >= 400) {
            if (r.code() == 404 || r.code() == 410) {
                throw new FileNotFoundException(url.toString());
            }
            throw new IOException("Server returned HTTP response code: " + r.code() + " for URL: " + url);
        }
        return r.body().byteStream();
    }

    @Override
    public InputStream getErrorStream() {
        return response != null && response.code() >= 400 ? response.body().byteStream() : null;
    }

    @Override
    public String getHeaderField(String name) {
        try {
            return response().header(name);
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public String getHeaderFieldKey(int n) {
        try {
            return n == 0 ? null : n <= response().headers().size() ? response().headers().name(n - 1) : null;
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public String getHeaderField(int n) {
        try {
            Response r = response();
            if (n == 0) {
                return r.protocol().toString().toUpperCase() + " " + r.code() + " " + r.message();
            }
            return n <= r.headers().size() ? r.headers().value(n - 1) : null;
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public void disconnect() {
        if (response != null) {
            response.close();
        }
    }

    @Override
    public boolean usingProxy() {
        return false;
    }
}
