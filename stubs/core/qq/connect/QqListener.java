// Stand-in for the QQ sign-in SDK: hears how a sign-in ended.
package core.qq.connect;

public interface QqListener {
    void onComplete(Object response);

    void onCancel();

    void onError(QqError error);
}
