/*
 * Static holder for a single IWXAPI instance; null until code assigns it.
 */
package app.wxapi;

import com.tencent.mm.opensdk.openapi.IWXAPI;

public class WxApiHolder {
    public static IWXAPI api;
}
