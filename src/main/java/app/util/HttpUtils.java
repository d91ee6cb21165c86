package app.util;

import android.os.Handler;
import android.os.Looper;

import g.b0;
import g.z;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Requests run on the HTTP client's threads; every callback is posted to the main thread.
 */
public class HttpUtils {

    public static void get(String url,HttpCallback callback){
        g.w okHttpClient = new g.w();
        z.a requestBuilder = new z.a();
        z request  = requestBuilder.h(url).b().a();

        g.e_2 call = okHttpClient.r(request);
        call.a(new g.f_2() {
            @Override
            public void a(g.e_2 call, b0 response){
                // Reads the whole body as a string on the background thread, before posting to the
                // UI.
                String result = response.a().J();
                // Successful responses go through logFailure as well, with a null error.
                logFailure(url,result,null);
                if (response.e() / 100 != 2) {
                    new Handler(Looper.getMainLooper()).post(()->callback.onError("HTTP " + response.e()));
                    return;
                }
                new Handler(Looper.getMainLooper()).post(()->callback.onSuccess(result));
            }

            @Override
            public void b(g.e_2 call, IOException e) {
                logFailure(url,null,e);
                new Handler(Looper.getMainLooper()).post(()->callback.onError(e.getMessage()));
            }
        });
    }

    public static void post2(String url,Map<String,String> params,HttpCallback callback){
        g.w client = new g.w();

        StringBuffer buffer = new StringBuffer();
        buffer.append(url);
        if(params==null){
            params = new HashMap<>();
        }
        g.q.a builder = new g.q.a();
        boolean isFirst = true;
        for(String key:params.keySet()){
            String value = params.get(key);
            // Null values are sent as empty fields, in the form body and in the URL query.
            builder.a(key,value!=null?value:"");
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
                throw new IllegalStateException(e);
            }
        }
        g.q formBody= builder.b();

        z.a requestBuilder = new z.a();
        z request  = requestBuilder
                .h(buffer.toString())
                .f(formBody)
                .a();
        g.e_2 call = client.r(request);
        Map<String,String> logParams = params;
        String logUrl = buffer.toString();
        call.a(new g.f_2() {
            @Override
            public void b(g.e_2 call, IOException e) {
                logFailure(logUrl,null,e);
                new Handler(Looper.getMainLooper()).post(() -> callback.onError(e.getMessage()));
            }

            @Override
            public void a(g.e_2 call, b0 response) {
                String responseContent = response.a().J();
                logResponse(logUrl,logParams,responseContent,null);
                if (response.e() / 100 != 2) {
                    new Handler(Looper.getMainLooper()).post(() -> callback.onError("HTTP " + response.e()));
                    return;
                }
                new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(responseContent));
            }
        });
    }

    public interface HttpCallback {
        void onSuccess(String result);
        void onError(String error);
    }

    /**
     * No-op hook; the log calls below land here.
     */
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
