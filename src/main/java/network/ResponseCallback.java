package network;

// As WelcomeActivity reads it: onError gets a 2xx answer, onSuccess anything else.
public interface ResponseCallback {
    void onSuccess(String response, String responseCode);

    void onError(String response, String responseCode, String contentType);
}
