/*
 * Client-side base for binder proxies: it prepares request parcels stamped with the interface
 * descriptor and sends them as blocking calls that rethrow any exception the remote side reports.
 */
package app.ipc;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class RemoteProxy implements IInterface {
    private final IBinder binder;
    private final String descriptor;

    protected RemoteProxy(IBinder binder, String descriptor) {
        this.binder = binder;
        this.descriptor = descriptor;
    }

    @Override
    public final IBinder asBinder() {
        return binder;
    }

    protected final Parcel obtainRequestParcel() {
        Parcel data = Parcel.obtain();

        data.writeInterfaceToken(descriptor);
        return data;
    }

    /**
     * Takes ownership of requestData and recycles it along with the reply, so callers must not
     * reuse it; the reply is discarded, which fits calls that return nothing.
     */
    protected final void transactChecked(int code, Parcel requestData) throws RemoteException {
        Parcel replyData = Parcel.obtain();

        try {
            binder.transact(code, requestData, replyData, 0);
            replyData.readException();
        }
        finally {
            requestData.recycle();
            replyData.recycle();
        }
    }
}
