package com.landaza.generic.manager;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.Log;

import com.landaza.generic.R;
import com.landaza.generic.extensions.LookupExtKt;
import com.landaza.generic.interfaces.GetUrlCallback;
import com.landaza.generic.interfaces.RefreshDnsCallback;
import com.landaza.generic.utils.NetworkUtils;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xbill.DNS.Cache;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

/**
 * Gets the app's urls from the TXT records of a dns host.
 * <p>
 * Each record has the form "key|url". The urls are kept in memory, starting with default urls,
 * and are updated with the ones of the dns record when a lookup returns the requested url.
 */
public class DnsManager {

    // Keys of the urls stored in the dns record
    public static final String SERVER_URL = "serverUrl";
    public static final String MEY_CLUB_URL = "meyclubUrl";
    public static final String FORGET_PASSWORD_URL = "forgetPasswordUrl";
    public static final String SERVER_API_URL = "serverAPIUrl";
    public static final String SERVER_API_URL_ANONYMOUS = "serverAPIUrl_anonymous";
    public static final String ACCOUNT_CREATION_URL = "accountCreationUrl";
    public static final String MY_ACCOUNT_URL = "myAccountUrl";

    /**
    Dns record configuration. */
    private static final String mSpotifyDnsURL = "txt-records.example";
    private static final int retryCount = 10;

    private static DnsManager instance;

    private DnsManager() {
    }

    public static DnsManager getInstance() {
        if (instance == null) {
            instance = new DnsManager();
            addDefaultUrlsToCache();
        }
        return instance;
    }

    private static void addDefaultUrlsToCache() {
        Map<String, String> newUrls = new HashMap<>();
        if (!TextUtils.isEmpty("http://www.portal.example/login_site.php#creation?webViewMode=1")) {
            newUrls.put(ACCOUNT_CREATION_URL, "http://www.portal.example/login_site.php#creation?webViewMode=1");
        }
        if (!TextUtils.isEmpty("http://www.portal.example/gestion/api/v1")) {
            newUrls.put(SERVER_API_URL, "http://www.portal.example/gestion/api/v1");
        }
        if (!TextUtils.isEmpty("http://www.portal.example/")) {
            newUrls.put(SERVER_URL, "http://www.portal.example/");
        }
        if (!TextUtils.isEmpty("http://www.portal.example/gestion/api/v1.1")) {
            newUrls.put(SERVER_API_URL_ANONYMOUS, "http://www.portal.example/gestion/api/v1.1");
        }
        if (!TextUtils.isEmpty("http://www.portal.example/oublie_login.php?webViewMode=1")) {
            newUrls.put(FORGET_PASSWORD_URL, "http://www.portal.example/oublie_login.php?webViewMode=1");
        }
        if (!TextUtils.isEmpty("http://www.portal.example/meyclub_autoconnect.php")) {
            newUrls.put(MEY_CLUB_URL, "http://www.portal.example/meyclub_autoconnect.php");
        }
        if (!TextUtils.isEmpty("http://www.portal.example/page.php?id=-200")) {
            newUrls.put(MY_ACCOUNT_URL, "http://www.portal.example/page.php?id=-200");
        }
        updateCache(newUrls);
    }

    /**
     * The last known urls, starting with the default urls.
     * <p>
     * Key - the url type (e.g SERVER_URL, SERVER_API_URL)
     * Value - the url
     */
    private static Map<String, String> cache = new HashMap<>();

    private static void updateCache(Map<String, String> newCache) {
        cache.putAll(newCache);
    }

    /**
     * Gives the url of the given key, from memory if known, and refreshes the urls from the dns record.
     * The callback is called once, with the cached url if there is one, otherwise with the dns result or an error.
     *
     * @param url the key of the requested url
     */
    public void findUrlFromDns(Context context, final String url, final GetUrlCallback callback) {
        final boolean completionCalled = cache.get(url) != null;
        if (completionCalled) {
            callback.onUrlFound(cache.get(url));
        }
        RefreshDnsCallback refreshDnsCallback = new RefreshDnsCallback() {
            @Override
            public void onRefreshFinished(Map<String, String> newCache) {
                // Only update the cache when the refreshed urls contain the requested one
                if (!newCache.containsKey(url) || TextUtils.isEmpty(newCache.get(url))) {
                    if (!completionCalled) {
                        if(NetworkUtils.isConnected(context)) {
                            callback.onError(context.getString(R.string.dns_missing_url, url, mSpotifyDnsURL), -2);
                        } else {
                            callback.onError(context.getString(R.string.networking_noInternet_message), -1);
                        }
                    }
                    return;
                }
                DnsManager.updateCache(newCache);
                if (!completionCalled) {
                    callback.onUrlFound(newCache.get(url));
                }
            }
        };
        new DnsSpotifyAsyncTask(refreshDnsCallback).execute(new Pair<Context, String>(context, mSpotifyDnsURL));
    }

    /**
     * Looks up the TXT records of the dns host and parses them into key/url pairs.
     */
    private static class DnsSpotifyAsyncTask extends AsyncTask<Pair<Context, String>, Void, Map<String, String>> {
        RefreshDnsCallback mRefreshDnsCallback;

        DnsSpotifyAsyncTask(RefreshDnsCallback refreshDnsCallback){
            mRefreshDnsCallback = refreshDnsCallback;
        }

        // Accepts a dns host, looks up its TXT records in the background, then returns the parsed urls to the postExecute method
        @Override
        protected Map<String, String> doInBackground(Pair<Context, String>... params){
            final String dnsUrl = params[0].second;
            if (dnsUrl == null) {
                return new HashMap<>();
            }
            List<String> data = lookupForTXT(params[0].first, dnsUrl, retryCount);
            if (data == null) {
                return new HashMap<>();
            }
            Map<String, String> result = new HashMap<>();
            for (String record : data) {
                String[] splitRecord = record.replace("\"", "").split("\\|");
                if (splitRecord.length < 1) {
                    Log.e("DNS", "Incorrect record format : " + record);
                } else {
                    // A key without value is stored with an empty url
                    if (splitRecord.length < 2) {
                        result.put(splitRecord[0], "");
                    } else {
                        result.put(splitRecord[0], splitRecord[1]);
                    }
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(final Map<String, String> response) {
            super.onPostExecute(response);
            // We call the callback only when the async task is done
            mRefreshDnsCallback.onRefreshFinished(response);
        }

        private List<String> lookupForTXT(Context context, String query, int retry) {
            Log.i("DNS", "performLookup for " + query);
            if (query.length() <= 3) {
                Log.e("DNS", "error: Query must be at least 3 chars or more");
                return null;
            }

            List<String> resultDataList = new ArrayList<>();

            SimpleResolver res;

            // Create a new cache object
            Cache cache = new Cache();

            try {

                Lookup lookup = new Lookup(query, Type.TXT);

                // Use TCP for the dns queries
                res = new SimpleResolver();
                res.setTCP(true);

                lookup.setCache(cache);
                lookup.setResolver(res);

                LookupExtKt.prepare(lookup, context);

                Record records[] = lookup.run();
                if (records != null) {
                    Log.i("DNS", "Number of records found: " + records.length);
                    for (int i = 0; i < records.length; i++) {
                        Log.i("DNS", records[i].rdataToString());
                        resultDataList.add(records[i].rdataToString());
                    }
                }

            } catch (TextParseException e) {
                Log.i("DNS", "TextParseException: " + e.toString());
            } catch (UnknownHostException e) {
                Log.i("DNS", "Resolver not found: " + e.toString());
            } catch (Exception e) {
                Log.i("DNS", "UnknownException: " + e.getMessage());
            }

            // Clear the cache
            cache.clearCache();
            // Retry while no record was found
            if (resultDataList.isEmpty() && retry > 0) {
                return lookupForTXT(context, query, retry - 1);
            }
            return resultDataList;
        }
    }
}
