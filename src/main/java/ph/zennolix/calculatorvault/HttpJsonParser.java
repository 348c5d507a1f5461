/*
 * Sends form parameters to a URL with Apache HttpClient, reads the whole response body as UTF-8
 * text and parses it as one JSON object. The three stages run in sequence, each in its own try. A
 * failure in one stage is printed or logged and leaves that stage's result empty, so the next
 * stage runs on the empty input. The method then returns null instead of throwing IOException or
 * JSONException.
 */
package ph.zennolix.calculatorvault;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a form request with Apache HttpClient and parses the body as one JSON object.
 */
public class HttpJsonParser {

    public HttpJsonParser() {
    }

    /**
     * The method must be exactly "POST" or "GET". For any other value no request is sent, and null
     * is returned.
     */
    public JSONObject requestJson(String url, String method, List<NameValuePair> params) {
        JSONObject jsonResult = null;
        InputStream responseStream = null;
        String resultText = "";
        try {
            if ("POST".equals(method)) {
                // A new client is built for every call, so no connections or cookies carry over
                // from one request to the next.
                DefaultHttpClient client = new DefaultHttpClient();
                HttpPost request = new HttpPost(url);

                request.setEntity(new UrlEncodedFormEntity(params));
                // execute blocks the calling thread until the response arrives.
                HttpResponse httpResponse = client.execute(request);
                HttpEntity entity = httpResponse.getEntity();
                responseStream = entity.getContent();
            } else if ("GET".equals(method)) {
                DefaultHttpClient client = new DefaultHttpClient();

                // For GET the parameters go into the query string. For example,
                // [("id","7"),("q","a b")] formats as "id=7&q=a+b", so the request goes to
                // url?id=7&q=a+b. An empty list still appends a bare "?".
                String paramString = URLEncodedUtils
                        .format(params, "utf-8");
                url += "?" + paramString;
                HttpGet request = new HttpGet(url);

                HttpResponse httpResponse = client.execute(request);
                HttpEntity entity = httpResponse.getEntity();
                responseStream = entity.getContent();
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    responseStream, "UTF-8"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            // readLine strips line endings. Appending "\n" keeps tokens from separate lines apart,
            // and JSONObject treats the trailing newline as whitespace.
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            responseStream.close();
            resultText = sb.toString();
        } catch (Exception e) {
            Log.e("Buffer Error", "Error converting result " + e.toString());
        }
        try {
            // A body that is empty or is not an object, such as a top-level array like "[1]",
            // throws here and leaves jsonResult null.
            jsonResult = new JSONObject(resultText);
        } catch (JSONException e) {
            Log.e("JSON Parser", "Error parsing data " + e.toString());
        }
        // Returns null when the request or parsing fails.
        return jsonResult;
    }
}
