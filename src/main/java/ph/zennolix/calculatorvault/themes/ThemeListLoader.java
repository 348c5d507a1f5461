/*
 * Fetches the theme list for one category as soon as it is constructed. It POSTs the category
 * through the app's Volley queue and turns each returned entry into a MediaItem of full path and
 * thumbnail path. onLoaded is called only when the server reports success 1 and returns at least
 * one theme. Any other outcome ends in onFailure: no network, an HTTP error, a malformed response
 * or an empty list. Without a network, onFailure runs synchronously inside the constructor;
 * otherwise the callback runs later, when Volley delivers the response.
 */
package ph.zennolix.calculatorvault.themes;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import ph.zennolix.calculatorvault.MyApplication;
import ph.zennolix.calculatorvault.adapter.MediaItem;

public class ThemeListLoader {

    private static String THEME_KEY = "theme";
    private static String THEME_LIST_URL = "http://themes.example/photo%20and%20video%20apps/cal_get_themelist.php";
    Context context;
    String category = "";
    /**
     * Filled by the single request this loader makes and passed to onLoaded as is.
     */
    ArrayList<MediaItem> themes = new ArrayList<>();
    JSONArray themeArray = null;
    ThemeListCallback callback;

    public ThemeListLoader(Context context, String category, ThemeListCallback callback) {
        this.context = context;
        this.category = category;
        this.callback = callback;
        if (isNetworkAvailable()) {
            // A JVM system property named calculatorvault.themeListUrl replaces the built-in URL
            // when it is set.
            JsonRequest request = new JsonRequest(Request.Method.POST, System.getProperty("calculatorvault.themeListUrl", THEME_LIST_URL), buildParams(),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d("main", response.toString());
                            try {
                                // A missing "success" key throws, and the catch below turns that
                                // into onFailure.
                                if (response.getInt("success") == 1)
                                {
                                    JSONArray jsonArray = response.getJSONArray(THEME_KEY);

                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject theme = jsonArray.getJSONObject(i);
                                        // Each entry needs both T_path and T_thumb_path; one
                                        // missing key aborts the whole list with onFailure, even
                                        // after earlier entries were added.
                                        themes.add(new MediaItem(theme.getString("T_path"), theme.getString("T_thumb_path")));
                                    }
                                    // An empty theme array reaches this point with an empty list
                                    // and is reported as a failure.
                                    if (themes != null && !themes.isEmpty())
                                        callback.onLoaded(themes);
                                    else
                                        callback.onFailure();
                                }
                                else
                                    callback.onFailure();
                            } catch (Exception e) {
                                callback.onFailure();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // The caller is told of the failure before the error message is logged.
                    callback.onFailure();
                    VolleyLog.d("main", "Error: " + error.getMessage());

                }
            });
            MyApplication.getInstance().addToRequestQueue(request);
        } else {
            callback.onFailure();
        }
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // True only when there is an active network that reports itself as connected.
        return networkInfo != null && networkInfo.isConnected();
    }

    private Map<String, String> buildParams() {
        Map<String, String> params = new HashMap<>();
        // The category is sent as the single form field "category".
        params.put("category", category);
        return params;
    }
}
