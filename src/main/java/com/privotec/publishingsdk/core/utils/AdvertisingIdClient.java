/*
 * Gets the device's advertising id and its limit-ad-tracking flag by binding to the Play services
 * advertising-id service and making two raw binder transactions. Where the service cannot be
 * resolved or bound, the caller gets the shared anonymous AdInfo back at once. Otherwise the reads
 * run on a new thread once the binding connects, the service is unbound, and the result goes to
 * the delegate.
 */
package com.privotec.publishingsdk.core.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Reads the advertising id from Google Play services' advertising-id service.
 */
public class AdvertisingIdClient {
    private static final String SERVICE_ACTION = "com.google.android.gms.ads.identifier.service.START";
    private static final String SERVICE_PACKAGE = "com.google.android.gms";
    private static final String SERVICE_INTERFACE = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
    /**
     * One shared instance, returned wherever no real id can be read.
     */
    private static final AdInfo ANONYMOUS = new AdInfo("anonymous", true);

    public static class AdInfo {
        private final String mId;
        private final boolean mLimitAdTrackingEnabled;

        AdInfo(String id, boolean limitAdTrackingEnabled) {
            mId = id;
            mLimitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return mId;
        }

        public boolean isLimitAdTrackingEnabled() {
            return mLimitAdTrackingEnabled;
        }
    }

    public interface AdvertisingIdUpdateDelegate {
        void updateAdvertisingId(AdInfo adInfo);
    }

    /**
     * Where the service is absent, returns an "anonymous" AdInfo with tracking limited at once.
     * Else returns null, and the AdInfo read from the service reaches the delegate on a background
     * thread.
     */
    public static AdInfo getAdvertisingIdInfo(Context context, final AdvertisingIdUpdateDelegate delegate) {
        Intent intent = new Intent(SERVICE_ACTION).setPackage(SERVICE_PACKAGE);
        // A null resolve means no app on the device answers this action in that package.
        if (context.getPackageManager().resolveService(intent, 0) == null) {
            return ANONYMOUS;
        }
        // The application context is used for both bind and unbind, so the binding does not depend
        // on the caller's activity.
        final Context appContext = context.getApplicationContext();
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, final IBinder binder) {
                final ServiceConnection self = this;
                // onServiceConnected runs on the main thread, so the blocking transactions are
                // moved to their own thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Stays anonymous if either transaction throws RemoteException.
                        AdInfo adInfo = ANONYMOUS;
                        try {
                            // Any nonzero reply to the second call counts as tracking limited.
                            adInfo = new AdInfo(call(binder, 1).readString(), call(binder, 2).readInt() != 0);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        // Unbinds before calling the delegate, so the connection is released even
                        // if the delegate throws.
                        appContext.unbindService(self);
                        delegate.updateAdvertisingId(adInfo);
                    }
                }).start();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        // A failed bind never calls onServiceConnected, so ANONYMOUS is returned here instead of
        // null.
        return appContext.bindService(intent, connection, Context.BIND_AUTO_CREATE) ? null : ANONYMOUS;
    }

    /**
     * Code 1 asks for the id, code 2 whether ad tracking is limited.
     */
    private static Parcel call(IBinder binder, int code) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        // The interface token goes first, naming the interface the remote side expects.
        data.writeInterfaceToken(SERVICE_INTERFACE);
        if (code == 2) {
            data.writeInt(1);
        }
        binder.transact(code, data, reply, 0);
        // Rethrows an exception the service wrote into the reply before any result is read from
        // it; the reply is returned unrecycled so the caller can read it.
        reply.readException();
        data.recycle();
        return reply;
    }
}
