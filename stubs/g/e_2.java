// Stand-in for the HTTP call under its obfuscated name (okhttp3.Call): a(callback) enqueues it
// on okhttp3. The body is read on okhttp's thread before the callback hears of the response;
// a failure to read it reaches the callback as a failure.
package g;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class e_2 {
    private final Call call;

    e_2(Call call) {
        this.call = call;
    }

    public void a(f_2 callback) {
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                callback.b(e_2.this, e);
            }

            @Override
            public void onResponse(Call c, Response response) {
                String text;
                try {
                    text = response.body().string();
                } catch (IOException e) {
                    callback.b(e_2.this, e);
                    return;
                }
                callback.a(e_2.this, new b0(response.code(), new c0(text)));
            }
        });
    }
}
