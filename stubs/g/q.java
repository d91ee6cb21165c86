// Stand-in for the form body and its builder under obfuscated names (okhttp3.FormBody):
// a(name, value) adds a field, b() builds; hands on to okhttp3.
package g;

import okhttp3.FormBody;

public class q {
    final FormBody body;

    q(FormBody body) {
        this.body = body;
    }

    public static class a {
        private final FormBody.Builder builder = new FormBody.Builder();

        public a a(String name, String value) {
            builder.add(name, value);
            return this;
        }

        public q b() {
            return new q(builder.build());
        }
    }
}
