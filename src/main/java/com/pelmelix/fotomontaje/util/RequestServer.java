/*
 * Sends Pixabay image searches through a shared Volley queue and reports the JSON reply or a
 * failure through a PostTask callback. It also reports whether the device has a connected network,
 * which WebPixabayModal checks before calling urlsImage.
 */
package com.pelmelix.fotomontaje.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.net.URLEncoder;

import org.json.JSONObject;

public class RequestServer {

    public static final String KEY_PIXABAY = "YOUR_PIXABAY_API_KEY";

    /**
     * Timeout in milliseconds for a search request, that is 20 seconds.
     */
    public static final int TIME_REQUEST = 20000;

    /**
     * For each request exactly one method is called: succes with the parsed reply, or fail for
     * network, HTTP or setup errors.
     */
    public interface PostTask {
        void succes(JSONObject jsonObject);
        void fail();
    }

    public static void urlsImage(Context context, String nombre, String imageType, final PostTask postTask) {
        try {
            // The query is URL-encoded as UTF-8; each call asks for at most 50 results, with the
            // lang parameter set to Spanish.
            // The system property pixabay.api points the search at another server, such as the
            // stand-in in stubs/.
            String url = String.format("%s?key=%s&q=%s&image_type=%s&per_page=50&lang=es", System.getProperty("pixabay.api", "https://pixabay.com/api/"), KEY_PIXABAY, URLEncoder.encode(nombre, "UTF-8"), imageType);
            // Volley delivers both the response and the error callbacks on the main thread, so
            // PostTask implementations can update views directly.
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    postTask.succes(response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    postTask.fail();
                }
            });

            // Zero retries means a single attempt that fails after 20 seconds without a reply; the
            // backoff multiplier then has no effect.
            request.setRetryPolicy(new DefaultRetryPolicy(
                    TIME_REQUEST,
                    0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            VolleySingleton.getInstance(context).add(request);

        } catch (Exception e) {
            // Any exception while building the URL or the request, such as an encoding failure, is
            // reported through fail() instead of being thrown.
            postTask.fail();
        }
    }

    public static boolean isConexion(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, which counts as not
        // connected.
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }
}
