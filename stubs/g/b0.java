// Stand-in for the HTTP response under its obfuscated name (okhttp3.Response): a() gives the body.
package g;

public class b0 {
    private final c0 body;

    b0(c0 body) {
        this.body = body;
    }

    public c0 a() {
        return body;
    }
}
