/*
 * Client-side proxy that binds a remote IBinder to the wrapped-object interface under the same
 * descriptor string the stub uses.
 */
package dynamic;

import android.os.IBinder;

import app.ipc2.InterfaceProxy;

public final class ObjectWrapperProxy extends InterfaceProxy implements ObjectWrapper {
    ObjectWrapperProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.dynamic.IObjectWrapper");
    }
}
