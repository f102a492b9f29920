/*
 * Shared base for binder proxies: it keeps the binder and an interface token, newRequestParcel
 * starts each request with that token, and transact sends it synchronously and hands back the
 * reply. Callers get a parcel from newRequestParcel, write arguments, then pass it to transact,
 * which takes ownership of it.
 */
package app.identifier;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class RemoteProxyBase implements IInterface
{
       private final IBinder binder;
       private final String interfaceDescriptor;

              // The passed descriptor is ignored; the advertising id service descriptor is always used.
              protected RemoteProxyBase(IBinder binder, String interfaceDescriptor)
              {
                     this.binder = binder;
                     this.interfaceDescriptor = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
              }

              protected final Parcel transact(int code, Parcel data) throws RemoteException
              {
                     Parcel reply = Parcel.obtain();
                     try
                     {
                            // Flag 0 makes a two-way call that blocks until the reply arrives.
                            this.binder.transact(code, data, reply, 0);
                            // Rethrows an exception the remote side wrote into the reply, as a
                            // runtime exception, which the catch below handles.
                            reply.readException();
                            return reply;
                     }
                     catch(RuntimeException e)
                     {
                            // The reply goes back to the pool only on failure; on success the
                            // caller must recycle it.
                            reply.recycle();
                            throw e;
                     }
                     finally
                     {
                            // Runs on success and failure alike, so the request parcel must not be
                            // used after transact.
                            data.recycle();
                     }
              }

              protected final Parcel newRequestParcel()
              {
                     Parcel data = Parcel.obtain();
                     data.writeInterfaceToken(this.interfaceDescriptor);
                     return data;
              }

              @Override
              public final IBinder asBinder()
              {
                     return this.binder;
              }
}
