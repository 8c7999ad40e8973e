/*
 * Sends form-encoded POST requests through a single static Volley queue that has no cache. Each
 * result is reported to MyWebService.MyPostExecute as {tag, response body}, or as {tag, "error"}.
 * Callers fill nameValuePairs before calling webGet; the pairs are read only when Volley builds
 * the request body, and the "action" pair is also recorded for logging.
 */
package com.melsarel.sofertaxiada;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Network;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.List;

class MyOKHttpClient {
    private final MyWebService myParent;
    /**
     * Shared by all instances and created on first use by webGet.
     */
    static RequestQueue queue;
    private String webServiceUrl;
    /**
     * Must be set before the request body is built, or getParams throws.
     */
    List<Pair<String, String>> nameValuePairs;
    String myAction = "";
    Context myContext;

    MyOKHttpClient(String _webServiceUrl, MyWebService _parent, Context _myContext) {
        webServiceUrl = _webServiceUrl;
        if ((!webServiceUrl.contains("https://")) && (!webServiceUrl.contains("http://"))) {
            webServiceUrl = "http://" + webServiceUrl;
        }
        myParent = _parent;
        myContext = _myContext;
    }

    void webGet(final String myReturnS) {
        try {
            if (queue == null) {
                // Instantiate the cache:
                Cache cache = new NoCache();
                // Set up the network to use:
                Network network = new BasicNetwork(new HurlStack());
                // Instantiate the RequestQueue with the cache and network
                queue = new RequestQueue(cache, network);
                // Start the queue:
                queue.start();
            }
            // The thread only builds and enqueues the request, and Volley's own threads do the
            // network work.
            Thread th = new Thread() {
                @Override
                public void run() {
                    StringRequest stringRequest = new StringRequest(Request.Method.POST, webServiceUrl,
                            response -> {
                                Log.e("melsarel", "raspuns " + myAction + " motiv: " + response);
                                // The caller's tag is echoed back first, so MyWebService can tell
                                // which call answered.
                                myParent.MyPostExecute(new String[]{myReturnS, response});
                            },
                            error -> {
                                Log.e("melsarel", "Eroare " + myAction + " motiv: " + error.getMessage());
                                myParent.MyPostExecute(new String[]{myReturnS, "error"});

                            }) {
                        @Override
                        protected java.util.Map<String, String> getParams() {
                            java.util.Map<String, String> MyData = new HashMap<>();
                            for (int x = 0; x < nameValuePairs.size(); x++) {
                                Pair<String, String> pair = nameValuePairs.get(x);
                                MyData.put(pair.first, pair.second);
                                if (pair.first.equalsIgnoreCase("action")) {
                                    myAction = pair.second;
                                }
                            }
                            return MyData;
                        }
                    };


                    stringRequest.setShouldCache(false);
                    stringRequest.setShouldRetryConnectionErrors(true);
                    stringRequest.setShouldRetryServerErrors(true);
                    int maxRetries = 5;
                    // Each attempt times out after 5000 ms, with up to 5 retries and a backoff of
                    // 0, so the worst case is 6 attempts of about 5 s, roughly 30 s, before the
                    // error callback.
                    stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000, maxRetries, 0f));

                    queue.add(stringRequest);
                }
            };
            th.setPriority(Thread.MAX_PRIORITY);
            th.start();


        } catch (Exception e) {
            // A failure during setup is reported in the same way as a network error.
            myParent.MyPostExecute(new String[]{myReturnS, "error"});
        }
    }
}
