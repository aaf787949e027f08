/*
 * Sends HTTP requests to a WebDAV base URL from the params, each with one Basic authorization
 * value. execute() sends a single OkHttp request built from the method, relative path, optional
 * body, content type and headers, and keeps the response text. open() instead opens an
 * HttpURLConnection in chunked streaming mode and exposes a CompressedOutputStream in write mode
 * or an InflatingInputStream in read mode. finishRequest() then reads the body of a successful
 * write and disconnects. Method, path, headers and mode are plain fields set before either call,
 * and they carry over to later requests on the same object.
 */
package app.filetransfer;

import android.text.TextUtils;

import com.mivilin.ignition.android.model.FMFilesParams;
import com.mivilin.ignition.android.util.FileLogger;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class WebDavConnection {

    private static FileLogger.TagLogger LOG = FileLogger.createTagLogger("FMWebDavFileSource");

    /**
     * Set only by execute; open logs its URL but does not store it.
     */
    String fullUrl;
    String baseUrl; // set in the ctor
    String authHeader; // set in the ctor
    String relativePath = "";
    String method = "GET";
    String requestBody = null;
    String mimeType;
    /**
     * Sent with every later request. Entries are added or replaced but never removed, and
     * authHeader overrides any stored Authorization entry.
     */
    HashMap<String, String> headers = new HashMap<String, String>();
    HttpURLConnection connection;
    InflatingInputStream responseReader;
    CompressedOutputStream requestWriter;
    /**
     * Chosen by setWriteMode or setReadMode; open does nothing until one of them is set.
     */
    boolean writeMode, readMode;
    String responseBody;
    private OkHttpClient client;
    FileManagerMessages strings;

    public WebDavConnection(FMFilesParams params, FileManagerMessages strings) {
        baseUrl = params.getWebDavURL();
        // Credentials.basic builds the Basic value from the client id and token once, and every
        // request reuses it.
        authHeader = Credentials.basic(params.getClientId(), params.getClientAccestoken());

        // Used only by execute, with 7500 ms connect, write and read timeouts; open sets the same
        // values on its own connection.
        client = new OkHttpClient.Builder().connectTimeout(7500, TimeUnit.MILLISECONDS)
                .writeTimeout(7500, TimeUnit.MILLISECONDS)
                .readTimeout(7500, TimeUnit.MILLISECONDS).build();
        this.strings = strings;
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    /**
     * Reads a response only for a write-mode connection. A 200 or 201 stores the body in
     * responseBody; any other status disconnects and throws. A read-mode connection is only
     * disconnected.
     */
    public synchronized void finishRequest() throws IOException {
        if (connection != null) {
            if (writeMode) {
                int responseCode = connection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK
                        || responseCode == HttpURLConnection.HTTP_CREATED) {
                    BufferedReader bR = new BufferedReader(new InputStreamReader(
                            connection.getInputStream()));

                    StringBuffer responseSB = new StringBuffer();
                    String line = "";

                    // readLine strips line breaks, so a multi-line body is joined into one string.
                    while ((line = bR.readLine()) != null) {
                        responseSB.append(line);
                    }
                    bR.close();

                    responseBody = responseSB.toString();
                } else {
                    connection.disconnect();
                    throw new IOException(strings.getString(72));
                }
            }

            connection.disconnect();
        }
    }

    public int execute() throws IOException {
        // Returned without sending anything when baseUrl is empty.
        int res = 204; // no_content
        if (!TextUtils.isEmpty(baseUrl)) {
            Request.Builder builder = new Request.Builder();
            fullUrl = baseUrl + relativePath;
            LOG.debug("WebDAV / URL: '" + fullUrl + "'", FileLogger.ZONE_N);
            builder = builder.url(fullUrl);
            // GET keeps the builder's default method and never carries a body. Other methods get
            // requestBody, or no body when it is null.
            if (!method.equals("GET")) {
                // A null mimeType gives a body with no content type.
                builder = builder.method(method, requestBody != null ? RequestBody.create(
                        mimeType != null ? MediaType.parse(mimeType) : null, requestBody) : null);
            }

            for (Map.Entry<String, String> pair : headers.entrySet()) {
                builder = builder.header(pair.getKey(), pair.getValue());
            }

            // Authorization is set after the custom headers, so it replaces any header of the same
            // name.
            Request request = builder.header("Authorization", authHeader).build();
            Response response = client.newCall(request).execute();
            // Any status code is returned, error codes included, and the body is always read fully
            // as UTF-8.
            res = response.code();
            responseBody = new String(response.body().bytes(), "UTF-8");
        }

        return res;
    }

    public String getFullUrl() {
        return fullUrl;
    }

    public InputStream getResponseStream() {
        // Needs responseBody from an earlier execute or write finishRequest; getBytes uses the
        // platform default charset, which is UTF-8 on Android.
        return new ByteArrayInputStream(responseBody.getBytes());
    }

    public CompressedOutputStream getRequestWriter() {
        return requestWriter;
    }

    public String getResponseBody() {
        return responseBody;
    }

    public InflatingInputStream getResponseReader() {
        return responseReader;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setRelativePath(String path) {
        relativePath = path;
    }

    public void setRequestBody(String encoded) {
        requestBody = encoded;
    }

    public void setContentType(String contentType) {
        mimeType = contentType;
    }

    public boolean open() throws IOException {
        boolean isOpen = false;
        // Without a base URL or a chosen mode it returns false and leaves connection as it was.
        if (!TextUtils.isEmpty(baseUrl) && (writeMode || readMode)) {
            final int defaultBufferSize = 64 * 1024 + 2;
            URL url = new URL(baseUrl + relativePath);
            LOG.debug("WebDAV / URL: '" + baseUrl + relativePath + "'", FileLogger.ZONE_N);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(7500);
            connection.setReadTimeout(7500);
            connection.setUseCaches(false);
            // handling chunked streams allows us to bypass the memory expensive internal buffering
            connection.setChunkedStreamingMode(defaultBufferSize);
            LOG.debug("WebDAV / Method: '" + method + "'", FileLogger.ZONE_N);
            connection.setRequestMethod(method);

            for (Map.Entry<String, String> entry : headers.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                LOG.debug("WebDAV / Header: " + key + " = '" + value + "'", FileLogger.ZONE_N);
                connection.setRequestProperty(key, value);
            }

            // Set after the custom headers, so it overrides any Authorization entry.
            connection.setRequestProperty("Authorization", authHeader);

            // Write mode opens the request body stream here, and finishRequest later asks for the
            // response code. Read mode asks for the response stream at once, which sends the
            // request immediately.
            if (writeMode) {
                connection.setDoOutput(true);
                requestWriter = CompressedOutputStream.create(connection.getOutputStream(), this, true);
            } else {
                responseReader = new InflatingInputStream(connection.getInputStream(), this, true);
            }

            isOpen = true;
        }

        return isOpen;
    }

    public void setWriteMode() {
        readMode = false;
        writeMode = true;
    }

    public void setReadMode() {
        readMode = true;
        writeMode = false;
    }
}
