/*
 * Volley request that decodes the response body as one JSON object and passes it to a listener,
 * sending the given map as its request parameters. The body is decoded with the charset taken from
 * the response headers. On success the response's cache headers are kept. Any failure while
 * decoding or parsing becomes a ParseError.
 */
package ph.zennolix.calculatorvault.themes;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.Map;

import org.json.JSONObject;

public class JsonRequest extends Request<JSONObject> {
    private Response.Listener<JSONObject> listener;
    private Map<String, String> params;

    public JsonRequest(int method, String url, Map<String, String> params,
                       Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
        this.params = params;
    }

    // parses the response body as a JSON object
    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            String jsonString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));
            return Response.success(new JSONObject(jsonString),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (Throwable e) {
            // Catching Throwable turns charset and JSON errors alike into a ParseError, which
            // Volley hands to the error listener instead of the success listener.
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject object) {
        // Volley calls this only for successfully parsed responses; the listener gets the
        // JSONObject built in parseNetworkResponse.
        listener.onResponse(object);
    }

    // request parameters
    @Override
    protected Map<String, String> getParams() {
        // Volley form-encodes this map into the body for POST and PUT requests; the map passed to
        // the constructor is returned as is.
        return params;
    }

}
