/*
 * Holds the application-wide singleton and one lazily created Volley request queue, which every
 * request added through it shares, each request tagged with TAG.
 */
package ph.zennolix.calculatorvault;

import android.app.Application;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class MyApplication extends Application {

    public static final String TAG = AppHelper.class.getSimpleName();

    private RequestQueue requestQueue;

    private static MyApplication instance;

    public static synchronized MyApplication getInstance() {
        synchronized (AppHelper.class) {
            // Returns null until onCreate has run and assigned instance.
            return instance;
        }
    }

    public <T> void addToRequestQueue(Request<T> req) {
        req.setTag(TAG);
        getRequestQueue().add(req);
    }

    public RequestQueue getRequestQueue(){
        if(requestQueue == null)
            requestQueue = Volley.newRequestQueue(getApplicationContext());

        return requestQueue;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
