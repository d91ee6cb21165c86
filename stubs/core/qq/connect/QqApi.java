// Stand-in for the QQ sign-in SDK: it signs nobody in; login tells the listener so and never
// hands it a token.
package core.qq.connect;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class QqApi {
    public static QqApi createInstance(String appId, Context context) {
        return new QqApi();
    }

    public void login(Activity activity, String scope, QqListener listener) {
        listener.onError(new QqError(-1, "QQ登录不可用", null));
    }

    public static void handleActivityResult(int requestCode, int resultCode, Intent data, QqListener listener) {
        listener.onCancel();
    }
}
