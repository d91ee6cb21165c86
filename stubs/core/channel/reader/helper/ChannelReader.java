// Stand-in for the channel reader that reads the distribution channel which packaging writes
// into the installed package: no packaging step writes one here, so it reports none.
package core.channel.reader.helper;

import android.content.Context;

public class ChannelReader {
    public static String getChannel(Context context) {
        return null;
    }
}
