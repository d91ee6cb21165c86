// Stand-in for the zxing QR scanner's settings, passed to the scanner as the extra "zxingConfig".
package core.scan.zxing.config;

import java.io.Serializable;

public class ScanConfig implements Serializable {
    private boolean playBeep = true;

    public void setPlayBeep(boolean playBeep) {
        this.playBeep = playBeep;
    }
}
