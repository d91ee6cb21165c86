// Stand-in for the QQ sign-in SDK: why a sign-in failed.
package core.qq.connect;

public class QqError {
    public int code;
    public String msg;
    public String detail;

    public QqError(int code, String msg, String detail) {
        this.code = code;
        this.msg = msg;
        this.detail = detail;
    }
}
