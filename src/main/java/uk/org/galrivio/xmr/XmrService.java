package uk.org.galrivio.xmr;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The push channel as XmrSubscriberService offers it to the activity that binds it.
 */
public interface XmrService extends IInterface {

    /**
     * Hands every message the subscription receives to this listener from now on.
     */
    void register(XmrMessageHandler.XmrListener listener) throws RemoteException;

    /**
     * The binder XmrSubscriberService returns. Only a binder in this process carries the service
     * (the listener is not parcelable); asInterface gives null for any other.
     */
    abstract class XmrServiceStub extends Binder implements XmrService {
        private static final String DESCRIPTOR = "uk.org.galrivio.xmr.XmrService";

        public XmrServiceStub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static XmrService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof XmrService ? (XmrService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
