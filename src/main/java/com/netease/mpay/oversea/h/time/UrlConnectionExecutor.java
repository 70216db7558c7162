/*
 * Runs one request over HttpURLConnection. It opens the connection with timeouts and caching off,
 * sets the method and headers, writes any body, then copies the status, body and headers into an
 * HttpResponse. Every success and every caught failure is reported to MCountTracker.logServerApi
 * with the host, the start time and either the real status or a code of 0, -1, -2 or -3. Each
 * caught exception is rethrown as an HttpException with its own code. The finally block closes the
 * response stream and disconnects on every path.
 */
package com.netease.mpay.oversea.h.time;

import android.os.SystemClock;

import com.netease.mpay.oversea.trackers.MCountTracker;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.SSLException;

public class UrlConnectionExecutor extends HttpExecutor {

    @Override
    protected HttpClient.HttpResponse doRequest(int method,
                                                String host,
                                                HashMap<String, String> headers,
                                                byte[] porformBody,
                                                int connectTimeOut, int readTimeOut) throws HttpClient.HttpException{
        // elapsedRealtime is monotonic, so the tracker's timing does not change if the wall clock
        // is adjusted.
        long startTime = SystemClock.elapsedRealtime();
        HttpURLConnection connection = null;
        InputStream errorStream = null;
        try {
            connection = openConnection2(host, connectTimeOut, readTimeOut);

            // execute only reaches this point with 0 or 1; values 2 and 3 map to PUT and DELETE,
            // and any other value leaves the connection's default method.
            this.applyRequestMethod(method, connection);
            if (headers != null && headers.size() > 0) {

                Iterator i = headers.keySet().iterator();
                while (i.hasNext()){
                    String key = (String) i.next();
                    // addRequestProperty adds a value rather than replacing one, so these headers
                    // sit alongside Accept-Charset.
                    connection.addRequestProperty(key, headers.get(key));
                }
            }

            if (porformBody != null) {
                // setDoOutput must be set before getOutputStream. Closing the stream completes the
                // body before the response is read.
                connection.setDoOutput(true);
                DataOutputStream dos = new DataOutputStream(connection.getOutputStream());
                dos.write(porformBody);
                dos.close();
            }

            HttpClient.HttpResponse ret = new HttpClient.HttpResponse();
            ret.statusCode = connection.getResponseCode();
            // -1 means the response was not valid HTTP. The IOException lands in the IOException
            // handler below, giving code 3 and tracker code -2.
            if (ret.statusCode == -1) {
                throw new IOException("Could not retrieve response code from HttpUrlConnection.");
            }

            errorStream = null;
            try {
                // getInputStream throws for error statuses such as 404; the body is then read from
                // the error stream instead. The variable holds whichever stream was obtained.
                errorStream = connection.getInputStream();
            } catch (final IOException ioe) {
                // error responses carry their body on the error stream
                errorStream = connection.getErrorStream();
            }

            // If neither stream is available, body stays null.
            if (errorStream != null) {
                ret.body = DateValidator.readStream(errorStream);
            }

            ret.headers = new HashMap<String, String>();
            Iterator i = connection.getHeaderFields().entrySet().iterator();
            while (i.hasNext()) {
                Map.Entry mapEntry = (Map.Entry) i.next();
                // getHeaderField returns the last value of a repeated header, so only one value
                // per name is kept.
                ret.headers.put((String) mapEntry.getKey(), connection.getHeaderField((String) mapEntry.getKey()));
            }

            // Responses are logged with their real status, 4xx and 5xx included; they are
            // returned, not thrown.
            MCountTracker.getInstance().logServerApi(host, startTime, ret.statusCode);

            return ret;
        } catch (SSLException e) {
            // An SSL failure is logged as -3, and createError picks code 6 or 8.
            MCountTracker.getInstance().logServerApi(host, startTime, -3);
            throw createError(e);
        } catch (ConnectException e) {
            // A refused connection maps to code 2, logged as -1.
            MCountTracker.getInstance().logServerApi(host, startTime, -1);
            throw new HttpClient.HttpException(2, e.getMessage());
        } catch (UnsupportedEncodingException e) {
            MCountTracker.getInstance().logServerApi(host, startTime, 0);
            throw new HttpClient.HttpException(1, e.getMessage());
        } catch (ProtocolException e) {
            MCountTracker.getInstance().logServerApi(host, startTime, 0);
            throw new HttpClient.HttpException(4, e.getMessage());
        } catch (IOException e) {
            // Catches timeouts and other I/O failures, including a MalformedURLException from
            // openConnection2, giving code 3 and tracker code -2.
            MCountTracker.getInstance().logServerApi(host, startTime, -2);
            throw new HttpClient.HttpException(3, e.getMessage());
        } catch (IllegalStateException e) {
            MCountTracker.getInstance().logServerApi(host, startTime, 0);
            throw new HttpClient.HttpException(2, e.getMessage());
        } catch (IllegalAccessError ia) {
            MCountTracker.getInstance().logServerApi(host, startTime, -2);
            throw new HttpClient.HttpException(3, ia.getMessage());
        } catch (NullPointerException ia) {
            // A NullPointerException inside the request becomes code 9, logged as 0.
            MCountTracker.getInstance().logServerApi(host, startTime, 0);
            throw new HttpClient.HttpException(9, ia.getMessage());
        } finally {
            if (null != errorStream) {
                try {
                    // Close failures are ignored so that they cannot hide the result or the
                    // exception already thrown.
                    errorStream.close();
                } catch (Exception e) {
                    
                }
            }
            if (null != connection) {
                // Disconnect runs on every path, so the connection is never reused after a call.
                connection.disconnect();
            }
        }

    }

    private void applyRequestMethod(final int method,
                                    final HttpURLConnection connection) throws ProtocolException {
        switch (method) {
            case 0: {
                connection.setRequestMethod("GET");
                break;
            }
            case 1: {
                connection.setRequestMethod("POST");
                break;
            }
            case 2: {
                connection.setRequestMethod("PUT");
                break;
            }
            // Because case 3 is the last case, leaving out break changes nothing.
            case 3: {
                connection.setRequestMethod("DELETE");
            }
        }
    }

    private HttpURLConnection openConnection2(String host, int connectTimeOut, int readTimeOut) throws IOException {
        URL url;
        HttpURLConnection connection = null;

        // new URL throws MalformedURLException for a bad spec; doRequest maps it to code 3.
        url = new URL(host);
        connection = (HttpURLConnection) url.openConnection();
        connection.setRequestProperty("Accept-Charset", "UTF-8");

        connection.setConnectTimeout(connectTimeOut);
        connection.setReadTimeout(readTimeOut);
        connection.setUseCaches(false);
        // setDoInput is required for the response to be read; caching is turned off so every call
        // reaches the server.
        connection.setDoInput(true);

        return connection;
    }
}
