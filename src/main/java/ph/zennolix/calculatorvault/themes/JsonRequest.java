package ph.zennolix.calculatorvault.themes;

import c.a.a.i;
import c.a.a.k;
import c.a.a.l;
import c.a.a.n;
import c.a.a.u.e;

import java.util.Map;

import org.json.JSONObject;

public class JsonRequest extends l<JSONObject> {
    private n.b_2<JSONObject> listener;
    private Map<String, String> params;

    public JsonRequest(int method, String url, Map<String, String> params,
                       n.b_2<JSONObject> listener, n.a_2 errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
        this.params = params;
    }

    // parses the response body as a JSON object
    @Override
    protected n<JSONObject> J(i response) {
        try {
            String jsonString = new String(response.b,
                    e.b(response.c));
            return n.c(new JSONObject(jsonString),
                    e.a(response));
        } catch (Throwable e) {
            return n.a(new k(e));
        }
    }

    @Override
    protected void j(JSONObject object) {
        listener.a(object);
    }

    // request parameters
    @Override
    protected Map<String, String> u() {
        return params;
    }

}
