// Stand-in for the HTTP client under its obfuscated name (OkHttpClient): hands on to okhttp3.
package g;

import okhttp3.OkHttpClient;

public class w {
    private static final OkHttpClient CLIENT = new OkHttpClient();

    public e_2 r(z request) {
        return new e_2(CLIENT.newCall(request.request));
    }
}
