/*
 * Sends JSON POST requests to the messaging server's REST endpoints and parses the replies. Each
 * public method posts its argument to one fixed URL through connectToUrlAndGetResponse. Any
 * IOException, JSONException or non-200 status becomes an empty JSONObject, so callers detect
 * failure by checking for "{}". The connection lives in a static field that the shared helper sets
 * and that each caller's finally block disconnects.
 */
package com.beldazo.zaq;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

public class QueryUtils {
    /**
     * The server host comes from the "zaq.server" system property when it is set, otherwise from
     * the built-in default; every endpoint URL below is built from it once, at class load.
     */
    private static final String SERVER = System.getProperty("zaq.server", "203.0.113.10");
    private static final String LOGIN_URL = "http://" + SERVER + "/ZaqMessenger/rest/LoginMobile";
    private static final String GET_CHATS_URL = "http://" + SERVER + "/ZaqMessenger/rest/GetZaqs";
    private static final String SEND_CHATS_URL = "http://" + SERVER + "/ZaqMessenger/rest/SendZaq";
    private static final String SEND_EMAIL_URL = "http://" + SERVER + "/ZaqMessenger/rest/SendFileByMail";
    private static final String GET_IMAGE_URL = "http://" + SERVER + "/ZaqMessenger/rest/GetImage";
    private static final String URL_DELETE_MESSAGES = "http://" + SERVER + "/ZaqMessenger/rest/DeleteZaqs";
    /**
     * Shared by all calls; it holds whichever connection was opened most recently.
     */
    private static HttpURLConnection urlConnection;

    /**
     * Like the other wrappers, this never returns null and returns an empty object on failure.
     */
    public static JSONObject getChats(JSONObject params) {
        try {
            return connectToUrlAndGetResponse(GET_CHATS_URL, params);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        } finally {
            // Runs on success and failure alike, closing the connection after the body has been
            // read.
            urlConnection.disconnect();
        }
        return new JSONObject();
    }

    public static JSONObject attemptLogin(JSONObject params) {
        try {
            return connectToUrlAndGetResponse(LOGIN_URL, params);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        } finally {
            urlConnection.disconnect();
        }
        return new JSONObject();
    }

    public static JSONObject sendEmail(JSONObject params) {
        try {
            return connectToUrlAndGetResponse(SEND_EMAIL_URL, params);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        } finally {
            urlConnection.disconnect();
        }
        return new JSONObject();
    }

    public static JSONObject sendChat(JSONObject params) {
        try {
            return connectToUrlAndGetResponse(SEND_CHATS_URL, params);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        } finally {
            urlConnection.disconnect();
        }
        return new JSONObject();
    }

    public static JSONObject getImage(JSONObject param) {
        try {
            return connectToUrlAndGetResponse(GET_IMAGE_URL, param);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        } finally {
            urlConnection.disconnect();
        }
        return new JSONObject();
    }

    public static JSONObject deleteMessages(JSONObject param) {
        try {
            return connectToUrlAndGetResponse(URL_DELETE_MESSAGES, param);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        } finally {
            urlConnection.disconnect();
        }
        return new JSONObject();
    }

    /**
     * Opens a POST with a JSON content type, 45-second connect and read timeouts and chunked
     * streaming, writes params as UTF-8, and parses the body only on HTTP 200. A chunk length of 0
     * lets HttpURLConnection pick its default chunk size.
     */
    private static JSONObject connectToUrlAndGetResponse(String url, JSONObject params) throws IOException, JSONException {
        URL requestUrl = new URL(url);
        urlConnection = (HttpURLConnection) requestUrl.openConnection();
        urlConnection.setDoInput(true);
        urlConnection.setDoOutput(true);
        urlConnection.setUseCaches(false);
        urlConnection.setRequestProperty("Content-Type", "application/json");
        urlConnection.setReadTimeout(45000);
        urlConnection.setConnectTimeout(45000);
        urlConnection.setChunkedStreamingMode(0);
        urlConnection.setRequestMethod("POST");

        // All setters must run before getOutputStream, which opens the connection; the later
        // connect call has no further effect.
        byte[] outputInBytes = params.toString().getBytes("UTF-8");
        OutputStream out = urlConnection.getOutputStream();
        out.write(outputInBytes);
        out.close();

        urlConnection.connect();
        // Any other status, including a redirect, gives an empty object. An empty 200 body makes
        // the JSONObject constructor throw JSONException, which the callers also turn into an
        // empty object.
        return urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK ?
                new JSONObject(readFromStream(urlConnection.getInputStream())) :
                new JSONObject();
    }

    /**
     * Joins the lines without their line breaks, which does not change the parsed JSON; a null
     * stream returns an empty string.
     */
    private static String readFromStream(InputStream inputStream) throws IOException {
        StringBuilder output = new StringBuilder();
        if (inputStream != null) {
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream, Charset.forName(
                    "UTF-8"));
            BufferedReader reader = new BufferedReader(inputStreamReader);
            String line = reader.readLine();
            while (line != null) {
                output.append(line);
                line = reader.readLine();
            }
        }
        return output.toString();
    }
}
