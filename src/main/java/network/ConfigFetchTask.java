/*
 * Runs one HTTP request off the main thread and reports it to a ResponseCallback from
 * onPostExecute. doInBackground fills the response, responseCode and contentType fields and
 * returns whether the answer was 2xx. onPostExecute runs on the main thread and reads those fields
 * back, so each task object serves one execute. A null body makes a GET; a non-null body, passed
 * through the protected constructor that PostRequestTask uses, makes a POST.
 */
package network;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

// GETs a URL and hands the answer to a ResponseCallback on the main thread:
// onResponse(body, code, content type) for a 2xx answer, onFailure(message, code) for anything else.
public class ConfigFetchTask extends AsyncTask<Void, Void, Boolean> {
    /**
     * Applied to both connect and read, in milliseconds, so a host that never answers fails after
     * about 10 seconds.
     */
    private static final int TIMEOUT = 10000;

    private final String url;
    private final String body;
    private final ResponseCallback callback;
    private String response;
    /**
     * Stays empty when the request fails before any status arrives, as on a connect timeout, so
     * onFailure then gets "" as the code.
     */
    private String responseCode = "";
    private String contentType = "";

    public ConfigFetchTask(Context context, String url, ResponseCallback callback) {
        this(context, url, null, callback);
    }

    protected ConfigFetchTask(Context context, String url, String body, ResponseCallback callback) {
        this.url = url;
        this.body = body;
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.getOutputStream().write(body.getBytes("UTF-8"));
            }
            int status = connection.getResponseCode();
            responseCode = String.valueOf(status);
            // Integer division picks the status class: 204 gives 2 and passes, while 404 gives 4
            // and becomes "HTTP 404 " plus the server's reason phrase.
            if (status / 100 != 2) {
                response = "HTTP " + status + " " + connection.getResponseMessage();
                return false;
            }
            if (connection.getContentType() != null) {
                contentType = connection.getContentType();
            }
            StringBuilder text = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            // readLine drops line endings, so each line gets a '\n' put back, including after the
            // last line.
            for (String line; (line = reader.readLine()) != null; ) {
                text.append(line).append('\n');
            }
            response = text.toString();
            return true;
        } catch (SocketTimeoutException e) {
            // This catch must come before IOException, which SocketTimeoutException extends, so a
            // timeout gets its own short message.
            response = "timeout";
        } catch (IOException e) {
            response = e.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean answered) {
        if (answered) {
            callback.onResponse(response, responseCode, contentType);
        } else {
            callback.onFailure(response, responseCode);
        }
    }
}
