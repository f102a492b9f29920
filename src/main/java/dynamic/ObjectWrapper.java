/*
 * Declares a binder interface for a wrapped object, plus a stub whose asInterface turns a raw
 * IBinder into that interface and returns null for a null binder.
 */
package dynamic;

import android.os.IBinder;
import android.os.IInterface;

import app.ipc2.BinderStub;

public interface ObjectWrapper extends IInterface {
    public abstract class ObjectWrapperStub extends BinderStub implements ObjectWrapper {
        public ObjectWrapperStub() {
            super("com.google.android.gms.dynamic.IObjectWrapper");
        }

        public static ObjectWrapper asInterface(IBinder binder) {

            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.dynamic.IObjectWrapper");
            // An in-process object that already implements the interface is returned directly; a
            // remote binder is wrapped in a proxy.
            return localInterface instanceof ObjectWrapper ? (ObjectWrapper) localInterface : new ObjectWrapperProxy(binder);
        }
    }
}
