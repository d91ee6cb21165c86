/*
 * Sends asynchronous OkHttp GET and form POST requests and reports the outcome through
 * HttpCallback on the main thread. Each call builds its own client, rewrites the URL through
 * serverUrl and enqueues the call. The body is read on OkHttp's worker thread. A main-looper
 * Handler then posts onSuccess for a 2xx status, or onError with "HTTP " plus the code, or with
 * the IOException message on failure.
 */
package app.util;

import android.os.Handler;
import android.os.Looper;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class HttpUtils {

    /**
     * url must be a valid absolute URL, because serverUrl parses it with HttpUrl.get. That call
     * throws on invalid input before anything is sent.
     */
    public static void get(String url,HttpCallback callback){
        OkHttpClient okHttpClient = new OkHttpClient();
        Request.Builder requestBuilder = new Request.Builder();
        Request request  = requestBuilder.url(serverUrl(url)).get().build();

        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read before the status check, so error responses are consumed as
                // well. string() reads the whole body into memory.
                String result = response.body().string();
                logFailure(url,result,null);
                // Example: 204 / 100 is 2, which succeeds. 404 gives 4, which reports "HTTP 404".
                if (response.code() / 100 != 2) {
                    new Handler(Looper.getMainLooper()).post(()->callback.onError("HTTP " + response.code()));
                    return;
                }
                new Handler(Looper.getMainLooper()).post(()->callback.onSuccess(result));
            }

            @Override
            public void onFailure(Call call, IOException e) {
                logFailure(url,null,e);
                // Posting to the main looper lets callbacks touch views directly.
                new Handler(Looper.getMainLooper()).post(()->callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * Example: params {a=1, b=null} give the URL url?a=1&b= and the same pairs as form fields. The
     * order follows the map's key iteration, which a HashMap leaves unspecified.
     */
    public static void post2(String url,Map<String,String> params,HttpCallback callback){
        OkHttpClient client = new OkHttpClient();

        StringBuffer buffer = new StringBuffer();
        buffer.append(url);
        // A null map becomes an empty one, so the loop adds nothing and the URL gets no query.
        if(params==null){
            params = new HashMap<>();
        }
        FormBody.Builder builder = new FormBody.Builder();
        boolean isFirst = true;
        for(String key:params.keySet()){
            String value = params.get(key);
            // Null values are sent as empty fields, in the form body and in the URL query.
            builder.add(key,value!=null?value:"");
            if(isFirst){
                buffer.append("?");
                isFirst = false;
            }else{
                buffer.append("&");
            }
            // Keys and values go into the URL encoded (UTF-8), and the same pairs are also sent as
            // the form body.
            try {
                buffer.append(URLEncoder.encode(key, "UTF-8"));
                buffer.append("=");
                buffer.append(URLEncoder.encode(value != null ? value : "", "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                // Every Java platform must support UTF-8, so this branch is not expected to run.
                throw new IllegalStateException(e);
            }
        }
        FormBody formBody= builder.build();

        Request.Builder requestBuilder = new Request.Builder();
        Request request  = requestBuilder
                .url(serverUrl(buffer.toString()))
                .post(formBody)
                .build();
        Call call = client.newCall(request);
        // params is reassigned above, so it is not effectively final. These copies let the
        // anonymous callback capture the values.
        Map<String,String> logParams = params;
        String logUrl = buffer.toString();
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                logFailure(logUrl,null,e);
                new Handler(Looper.getMainLooper()).post(() -> callback.onError(e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseContent = response.body().string();
                logResponse(logUrl,logParams,responseContent,null);
                if (response.code() / 100 != 2) {
                    new Handler(Looper.getMainLooper()).post(() -> callback.onError("HTTP " + response.code()));
                    return;
                }
                new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(responseContent));
            }
        });
    }

    /**
     * Sends every request to the server named by the system property "app.server" or else the
     * environment variable APP_SERVER (e.g. http://127.0.0.1:18080), keeping path and query; with
     * neither set, the URL as given.
     */
    private static HttpUrl serverUrl(String url) {
        // HttpUrl.get throws IllegalArgumentException for input it can't parse. The same applies
        // to the server value below.
        HttpUrl httpUrl = HttpUrl.get(url);
        // When the property is absent, System.getProperty returns the environment variable's value
        // as its default, so the property takes precedence.
        String server = System.getProperty("app.server", System.getenv("APP_SERVER"));
        if (server == null || server.isEmpty()) {
            return httpUrl;
        }
        HttpUrl base = HttpUrl.get(server);
        // Only the scheme, host and port change, and path, query and fragment stay. base.port()
        // gives the default port for the scheme when none is written, e.g. 80 for http.
        return httpUrl.newBuilder().scheme(base.scheme()).host(base.host()).port(base.port()).build();
    }

    public interface HttpCallback {
        void onSuccess(String result);
        void onError(String error);
    }

    public static void recordFailure(String url,String body,IOException error){
    }

    public static void recordResponse(String url, Map<String, String> params, String responseContent, IOException error) {
    }

    public static void logFailure(String url,String body,IOException error){
        recordFailure(url,body,error);
    }

    public static void logResponse(String logUrl, Map logParams, String responseContent, IOException error) {
        recordResponse(logUrl,logParams,responseContent,error);
    }
}
