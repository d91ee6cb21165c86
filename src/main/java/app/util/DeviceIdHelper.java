/*
 * Gets a device identifier and passes it to a callback along with its type. On API levels above 28
 * it uses the OAID from the umeng commonsdk library. Otherwise it reads the IMEI through
 * TelephonyManager. The IMEI path answers at once on the calling thread, while the OAID path
 * answers whenever the library's listener fires.
 */
package app.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.umeng.commonsdk.UMConfigure;
import com.umeng.commonsdk.listener.OnGetOaidListener;

import java.lang.reflect.Method;

public class DeviceIdHelper {

    public static int typeImei = 1 ;
    public static int typeOaid = 2 ;


    @SuppressLint("MissingPermission")
    public static String readImei(Context context) {
        // Any exception below is caught and printed, and this initial value is returned in its
        // place.
        String deviceId = "" ;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                deviceId = tm.getDeviceId();
            } else {
                // From API 26 the getImei method is looked up and invoked by reflection rather
                // than called directly.
                Method method = tm.getClass().getMethod("getImei");
                deviceId = (String) method.invoke(tm);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return deviceId;
    }

    public static void  getDeviceId(Context context,DeviceIdCallback callback) {
        // The check is strictly greater than P, so API 28 itself still takes the IMEI path.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            UMConfigure.getOaid(context, new OnGetOaidListener() {
                @Override
                public void onGetOaid(String oaid) {
                    callback.onResult(typeOaid,oaid);
                }
            });
        }else{
            callback.onResult(typeImei,readImei(context));
        }
    }

    public interface  DeviceIdCallback{
        /**
         * @param type  类型 imei OAID
         * @param deviceId 设备id
         */
        void onResult(int type,String deviceId);
    }

}
