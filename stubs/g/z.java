// Stand-in for the HTTP request and its builder under obfuscated names (okhttp3.Request):
// hands on to okhttp3. h(url) sends every request to the server named by the system property
// "app.server" or else the environment variable APP_SERVER (e.g. http://127.0.0.1:18080),
// keeping path and query; with neither set, the URL as given.
package g;

import okhttp3.HttpUrl;
import okhttp3.Request;

public class z {
    final Request request;

    z(Request request) {
        this.request = request;
    }

    public static class a {
        private final Request.Builder builder = new Request.Builder();

        public a h(String url) {
            HttpUrl httpUrl = HttpUrl.get(url);
            String server = System.getProperty("app.server", System.getenv("APP_SERVER"));
            if (server != null && !server.isEmpty()) {
                HttpUrl base = HttpUrl.get(server);
                httpUrl = httpUrl.newBuilder().scheme(base.scheme()).host(base.host()).port(base.port()).build();
            }
            builder.url(httpUrl);
            return this;
        }

        public a b() {
            builder.get();
            return this;
        }

        public a f(q body) {
            builder.post(body.body);
            return this;
        }

        public z a() {
            return new z(builder.build());
        }
    }
}
