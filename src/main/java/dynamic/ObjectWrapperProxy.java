package dynamic;

import android.os.IBinder;

import t1.a_2;

public final class ObjectWrapperProxy extends a_2 implements ObjectWrapper {
    /**
     * The descriptor must match the stub's string for calls to reach it.
     */
    ObjectWrapperProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.dynamic.IObjectWrapper");
    }
}
