/*
 * Binds to SinchService through the application context in onCreate and unbinds in onDestroy;
 * BIND_AUTO_CREATE creates the service if needed. Subclasses override the no-argument
 * onServiceConnected hook and use getSinchServiceInterface from then on. Before the connection
 * arrives, and after a disconnect, that getter returns null.
 */
package dalrebex.partner.videocall;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import dalrebex.partner.Services.SinchService;

/**
 * A screen bound to SinchService while it exists; onServiceConnected() runs once the service's
 * interface is available through getSinchServiceInterface().
 */
public abstract class BaseActivity extends Activity implements ServiceConnection {

    private SinchService.SinchServiceInterface mSinchServiceInterface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binding and unbinding both go through the application context, because unbindService
        // must use the same context that bound.
        getApplicationContext().bindService(new Intent(this, SinchService.class), this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // Only SinchService's binder is cast and stored; connections for any other component are
        // ignored.
        if (SinchService.class.getName().equals(componentName.getClassName())) {
            mSinchServiceInterface = (SinchService.SinchServiceInterface) iBinder;
            onServiceConnected();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        if (SinchService.class.getName().equals(componentName.getClassName())) {
            mSinchServiceInterface = null;
        }
    }

    protected void onServiceConnected() {
    }

    protected SinchService.SinchServiceInterface getSinchServiceInterface() {
        return mSinchServiceInterface;
    }

    @Override
    protected void onDestroy() {
        getApplicationContext().unbindService(this);
        super.onDestroy();
    }
}
