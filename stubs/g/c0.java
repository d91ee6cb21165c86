// Stand-in for the HTTP response body under its obfuscated name (okhttp3.ResponseBody):
// J() gives its text, read from okhttp3 when the response came in.
package g;

public class c0 {
    private final String text;

    c0(String text) {
        this.text = text;
    }

    public String J() {
        return text;
    }
}
