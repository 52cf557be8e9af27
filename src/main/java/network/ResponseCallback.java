package network;

// onResponse gets a 2xx answer, onFailure anything else.
public interface ResponseCallback {
    /**
     * responseCode is empty when the request failed before any status arrived.
     */
    void onFailure(String response, String responseCode);

    void onResponse(String response, String responseCode, String contentType);
}
