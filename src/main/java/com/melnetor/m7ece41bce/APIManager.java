package com.melnetor.m7ece41bce;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the station's web API. Callers run it off the main thread.
 */
public class APIManager {

    /**
     * GETs the API's base URL with the name appended; null on any network or parse failure.
     */
    public static JSONObject getDataFromServer(String name) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(ConfigSingleton.getInstance().getApiUrl() + name).openConnection();
            InputStream input = connection.getInputStream();
            Scanner scanner = new Scanner(input, "UTF-8").useDelimiter("\\A");
            JSONObject data = new JSONObject(scanner.hasNext() ? scanner.next() : "");
            scanner.close();
            return data;
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
