// Stand-in for the HTTP callback under its obfuscated name (okhttp3.Callback):
// a(call, response) on a response, b(call, error) on a failure.
package g;

import java.io.IOException;

public interface f_2 {
    void a(e_2 call, b0 response);

    void b(e_2 call, IOException e);
}
