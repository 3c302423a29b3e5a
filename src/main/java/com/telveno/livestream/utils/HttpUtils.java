/*
 * Performs blocking HTTP and HTTPS requests with HttpURLConnection and returns either the raw body
 * bytes or the body text. A non-empty params string turns a request into a form-encoded POST, a
 * non-empty token adds a Bearer Authorization header, and an https URL gets its own connect and
 * read timeouts while plain http only gets a shorter read timeout. The text path wraps its result
 * in HttpResponse, which carries a not-modified flag for ETag revalidation and a timestamp taken
 * from Last-Modified or, failing that, from Date. Failures are caught, logged through FileLog and
 * turned into a null result rather than thrown.
 */
package com.telveno.livestream.utils;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class HttpUtils {
    public static final String TAG = "HttpUtils";

    public static final HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier()
    {
        public boolean verify(String hostname, SSLSession session)
        {
            return true;
        }
    };

    /**
     * Sent only when doHttpUrlConnectionAction is called with setUserAgent true; the field is
     * public and mutable, so a change applies to every later request.
     */
    public static String USER_AGENT = "Mozilla/5.0 (Linux; Android 5.0; SM-G900P Build/LRX21T) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/48.0.2564.23 Mobile Safari/537.36";
    /**
     * The pattern matches the RFC 1123 form used by HTTP Date headers, and Locale.US keeps day and
     * month names in English whatever the device locale.
     */
    public static final SimpleDateFormat HttpDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);

    /**
     * Reads the whole response body into memory and returns it: an empty body gives an empty
     * array, while a malformed URL or any other error gives null. No status code is checked, so an
     * error status only ends in null when getInputStream throws for it.
     */
    public static byte[] doHttpUrlBinary(String urlStr, String token, String params)
    {
        InputStream input = null;
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(urlStr);
            urlConnection = (HttpURLConnection) url.openConnection();
            if (urlStr.startsWith("https:"))
            {
                HttpsURLConnection https = (HttpsURLConnection) urlConnection;
                // Uses whatever hostname verifier is the process-wide default at call time.
                https.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
                urlConnection.setConnectTimeout(20 * 1000);
                urlConnection.setReadTimeout(30 * 1000);
            }
            else //http
                urlConnection.setReadTimeout(15 * 1000);
            if (!TextUtils.isEmpty(token))
                urlConnection.setRequestProperty("Authorization", "Bearer " + token);
            if (!TextUtils.isEmpty(params))
            {
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                urlConnection.setRequestProperty("Content-Length", Integer.toString(params.length()));
                urlConnection.setRequestProperty("Connection", "Keep-Alive");
                urlConnection.setDoInput(true);

                // Getting the output stream opens the connection and sends the headers, so every
                // request property must be set before this point; the later connect() call is then
                // ignored.
                OutputStream out = urlConnection.getOutputStream();
                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(out);
                outputStreamWriter.write(params);
                outputStreamWriter.flush();
                outputStreamWriter.close();
                out.close();
            }
            else
                urlConnection.setRequestMethod("GET");

            urlConnection.connect();
            input = urlConnection.getInputStream();
            // Copies in 10 KB chunks until read returns -1 at end of stream.
            byte[] buf = new byte[10240];

            ByteArrayOutputStream output = new ByteArrayOutputStream();
            int count;
            while ((count = input.read(buf)) > 0)
            {
                output.write(buf, 0, count);
            }
            return output.toByteArray();
        }
        catch (MalformedURLException ex)
        {
            FileLog.e(TAG, "doHttpUrlBinary INVALID URL " + urlStr);
        }
        catch (Throwable e)
        {
            FileLog.e(TAG, "doHttpUrlBinary EXCEPTION " + e.toString());
        }
        finally
        {
            // Close and disconnect errors are swallowed so they cannot replace the array or null
            // already chosen.
            try {
                if (input != null)
                input.close();
            } catch (Throwable e) {
            }

            try {
                if (urlConnection != null)
                    urlConnection.disconnect();
            } catch (Throwable e) {
            }
        }
        return  null;
    }

    /**
     * When httpNotModified is true, responseString stays null and lastModified stays 0; otherwise
     * responseString holds the body and lastModified is milliseconds since the epoch, or 0 when no
     * header could be used.
     */
    public static class HttpResponse
    {
        public String responseString = null;
        public long lastModified = 0;
        public boolean httpNotModified = false;
    }

    /**
     * Yields null both on failure and on a 304 reply, because a not-modified result carries no
     * text.
     */
    public static String doHttpUrlConnectionAction(String urlStr, String token, String etag, String params)
    {
        HttpResponse resp = doHttpUrlConnectionAction(urlStr, token, etag, params, false, false);
        if (resp != null)
            return resp.responseString;
        return  null;
    }

    /**
     * Sends a DELETE with no token, etag or user agent and returns the reply text, or null on
     * error.
     */
    public static String doHttpUrlConnectionDelete(String urlStr)
    {
        HttpResponse resp = doHttpUrlConnectionAction(urlStr, null, null, null, false, true);
        if (resp != null)
            return resp.responseString;
        return  null;
    }

    /**
     * The method is chosen in a fixed order: non-empty params make it a POST even when delete is
     * true, then delete gives DELETE, otherwise GET.
     */
    public static HttpResponse doHttpUrlConnectionAction(String urlStr, String token, String etag, String params, boolean setUserAgent, boolean delete)
    {
        BufferedReader reader = null;
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(urlStr);
            urlConnection = (HttpURLConnection) url.openConnection();

            if (urlStr.startsWith("https:"))
            {
                HttpsURLConnection https = (HttpsURLConnection) urlConnection;
                https.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
                urlConnection.setConnectTimeout(20 * 1000);
                urlConnection.setReadTimeout(30 * 1000);
            }
            else //http
                urlConnection.setReadTimeout(15 * 1000);
            if (!TextUtils.isEmpty(token))
                urlConnection.setRequestProperty("Authorization", "Bearer " + token);
            if (!TextUtils.isEmpty(etag))
            {
                // The etag goes out both as If-None-Match, which lets the server answer 304, and
                // as an ETag request header.
                urlConnection.setRequestProperty("If-None-Match", etag);
                urlConnection.setRequestProperty("ETag", etag);
            }
            if (setUserAgent)
            {
                urlConnection.setRequestProperty("Referer", "https://m.youtube.com/");
                urlConnection.setRequestProperty("User-Agent", USER_AGENT);
            }

            if (!TextUtils.isEmpty(params))
            {
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                urlConnection.setRequestProperty("Content-Length", Integer.toString(params.length()));
                urlConnection.setRequestProperty("Connection", "Keep-Alive");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                OutputStream out = urlConnection.getOutputStream();
                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(out);
                outputStreamWriter.write(params);
                outputStreamWriter.flush();
                outputStreamWriter.close();
                out.close();
            }
            else if (delete)
                urlConnection.setRequestMethod("DELETE");
            else
                urlConnection.setRequestMethod("GET");

            urlConnection.connect();

            int responseCode = urlConnection.getResponseCode();
            // A 304 counts as not-modified only when an etag was sent; without one it falls
            // through to the non-2xx branch below.
            if (!TextUtils.isEmpty(etag) && responseCode == HttpsURLConnection.HTTP_NOT_MODIFIED)
            {
                HttpResponse resp = new HttpResponse();
                resp.httpNotModified = true;
                return resp;
            }

            // Any 2xx code reads the response body; other codes read the error stream, so the body
            // of an error reply is returned as text.
            if (responseCode / 100 == 2)
                reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            else
                reader = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));

            // readLine strips line terminators and each line is rejoined with a newline, so a body
            // "a\r\nb" comes back as "a\nb\n".
            StringBuilder responseBuffer = new StringBuilder();
            String currentLine;
            while ((currentLine = reader.readLine()) != null)
            {
                responseBuffer.append(currentLine);
                responseBuffer.append("\n");
            }

            HttpResponse resp = new HttpResponse();
            resp.responseString = responseBuffer.toString();
            // getLastModified returns 0 when the reply has no Last-Modified header, which triggers
            // the Date fallback below.
            resp.lastModified = urlConnection.getLastModified();
            if (0 == resp.lastModified)
            {
                // No Last-Modified header: fall back to the server's Date header
                try
                {
                    String modDate = urlConnection.getHeaderField("Date");
                    // Parsing fails and is ignored when the Date header is missing; lastModified
                    // then stays 0.
                    // The shared formatter is not thread-safe, so one request parses at a time.
                    synchronized (HttpDateFormat) {
                        resp.lastModified = HttpDateFormat.parse(modDate).getTime();
                    }
                }
                catch (Throwable e)
                {}
                finally {
                    try {
                        // The reader is closed here only on the fallback path; the outer finally
                        // closes it again, which does nothing to an already closed reader.
                        reader.close();
                    }
                    catch (Throwable e)
                    {}
                }
            }
            return resp;
        }
        catch (Throwable e)
        {
            // Any failure, timeouts included, is logged and the method ends in null.
            FileLog.e(TAG, "doHttpUrlConnectionAction EXCEPTION " + e.toString());
        }
        finally
        {
            try {
                if (reader != null)
                    reader.close();
            } catch (Throwable e) {
            }

            try {
                if (urlConnection != null)
                    urlConnection.disconnect();
            } catch (Throwable e) {
            }
        }
        return  null;
    }
}
