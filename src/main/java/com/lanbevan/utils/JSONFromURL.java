/*
 * Downloads a URL's body, decodes it as UTF-8 text and parses it as a JSON object or array; both
 * public methods share readURL. A failure to connect or read throws IOException, and a body of the
 * wrong JSON shape throws JSONException.
 */
package com.lanbevan.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.Charset;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a URL's body as JSON. An HTTP error status throws IOException.
 */
public class JSONFromURL {

    public static JSONObject getJSONFromURL(String url) throws IOException, JSONException {
        return new JSONObject(readURL(url));
    }

    public static JSONArray getJSONArrayFromURL(String url) throws IOException, JSONException {
        return new JSONArray(readURL(url));
    }

    private static String readURL(String url) throws IOException {
        InputStream is = new URL(url).openStream();
        try {
            BufferedReader rd = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));
            StringBuilder sb = new StringBuilder();
            int cp;
            // Reading one char at a time is cheap because the reader buffers, and each read value
            // fits in a char.
            while ((cp = rd.read()) != -1) {
                sb.append((char) cp);
            }
            return sb.toString();
        } finally {
            // The stream is closed even when reading throws.
            is.close();
        }
    }
}
