package ph.zennolix.calculatorvault;

import android.app.Application;

import c.a.a.l;
import c.a.a.m;
import c.a.a.u.i;

public class MyApplication extends Application {

    public static final String TAG = AppHelper.class.getSimpleName();

    private m requestQueue;

    private static MyApplication instance;

    /**
     * Returns null until onCreate below has run, because the instance is only assigned there.
     */
    public static synchronized MyApplication getInstance() {
        synchronized (AppHelper.class) {
            return instance;
        }
    }

    public <T> void addToRequestQueue(l<T> req) {
        req.O(TAG);
        getRequestQueue().a(req);
    }

    /**
     * Built once on first use and reused after that. It uses the application context, so it is not
     * tied to any single activity's lifetime.
     */
    public m getRequestQueue(){
        if(requestQueue == null)
            requestQueue = i.a(getApplicationContext());

        return requestQueue;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
