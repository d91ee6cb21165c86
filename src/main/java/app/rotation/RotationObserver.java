/*
 * Watches the system auto-rotate setting and forwards each change to a RotationListener. Nothing
 * arrives until register() is called, and it keeps arriving until unregister(). The Handler passed
 * to the constructor decides which thread onChange runs on.
 */
package app.rotation;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.Settings;

public class RotationObserver extends ContentObserver {

    public RotationListener listener;
    public ContentResolver resolver;

    public RotationObserver(Handler handler, Context context, RotationListener listener) {
        super(handler);
        this.listener = listener;
        resolver = context.getContentResolver();
    }

    public void register(){
        // The false argument means only this setting's own URI is watched, not URIs beneath it.
        resolver.registerContentObserver(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), false, this);
    }

    public void unregister(){
        resolver.unregisterContentObserver(this);
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        if(listener != null){
            listener.onRotationChanged(selfChange);
        }
    }

    public interface RotationListener{
        void onRotationChanged(boolean selfChange);
    }
}
