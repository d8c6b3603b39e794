/*
 * Runs one HTTP GET off the main thread and returns the response body as a single string. The
 * three parameters are the address, the value of the AccountKey header and a timeout in
 * milliseconds, used for both connecting and reading. Once a connection has been opened, the
 * finally block disconnects it on every path.
 */
package com.brimetia.sgtransport;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches one DataMall address, run as execute(url, accountKey, timeoutMillis).get(). Answers the
 * body, or "NO DATA" (the text of R.string.strNoData) when the fetch fails or the status is not 200.
 */
class HttpFetchTask extends AsyncTask<String, Void, String> {

    @Override
    protected String doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            int timeout = Integer.parseInt(params[2]);
            connection = (HttpURLConnection) new URL(params[0]).openConnection();
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setRequestProperty("AccountKey", params[1]);
            connection.setRequestProperty("accept", "application/JSON");
            if (connection.getResponseCode() != 200) {
                return "NO DATA";
            }
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
            StringBuilder response = new StringBuilder();
            String line;
            // readLine drops the line breaks, so a body sent as several lines comes back joined
            // with nothing between them; "{" and "}" on two lines become "{}".
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
            reader.close();
            return response.toString();
        } catch (IOException e) {
            e.printStackTrace();
            return "NO DATA";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
