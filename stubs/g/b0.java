// Stand-in for the HTTP response under its obfuscated name (okhttp3.Response): a() gives the body,
// e() the status code.
package g;

public class b0 {
    private final int code;
    private final c0 body;

    b0(int code, c0 body) {
        this.code = code;
        this.body = body;
    }

    public int e() {
        return code;
    }

    public c0 a() {
        return body;
    }
}
