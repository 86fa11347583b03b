package com.landaza.generic.interfaces;

/**
 * Receives the url that DnsManager found for a key, or the reason it has none.
 */
public interface GetUrlCallback {

    void onUrlFound(String url);

    /**
     * @param code -1 when there is no internet, -2 when the dns record lacks the url
     */
    void onError(String message, int code);
}
