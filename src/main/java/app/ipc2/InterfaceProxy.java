/*
 * Base for the calling side of a binder interface. Subclasses build a request with
 * obtainRequestParcel, which writes the descriptor token that the receiving side enforces, and
 * send it with transactChecked or transactOneway. Both methods recycle the request parcel, so it
 * must not be used after sending.
 */
package app.ipc2;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/** Базовый класс-обёртка для AIDL-proxy классов. */
public abstract class InterfaceProxy implements IInterface {

    private final IBinder binder;
    private final String descriptor;

    protected InterfaceProxy(IBinder binder, String descriptor) {
        this.binder = binder;
        this.descriptor = descriptor;
    }

    /** Двусторонний вызов: бросает remote-исключение. */
    protected final void transactChecked(int code, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            binder.transact(code, data, reply, 0);
            // readException rethrows an exception written by the remote side. The reply is
            // recycled here, so callers get no result data back.
            reply.readException();
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /** Однонаправленный вызов (FLAG_ONEWAY). */
    protected final void transactOneway(int code, Parcel data) {
        try {
            binder.transact(code, data, null, IBinder.FLAG_ONEWAY);
        } catch (RemoteException e) {
            // Пробрасывается без объявления в сигнатуре
            throw sneakyThrow(e);
        } finally {
            data.recycle();
        }
    }

    protected final Parcel obtainRequestParcel() {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(descriptor);
        return data;
    }

    @Override
    public final IBinder asBinder() {
        return binder;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
