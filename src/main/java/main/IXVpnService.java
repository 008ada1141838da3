/*
 * Binder interface with two remote calls. setAppRule sends a package name and three flags, and
 * configure sends four flags and returns a boolean. Stub runs on the receiving side and unpacks
 * each transaction. Proxy runs on the calling side and packs the same arguments in the same order,
 * so the two must change together. Booleans travel as ints: 1 is written for true, and any nonzero
 * value is read back as true.
 */
package main;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IXVpnService extends IInterface {
	  public static abstract class Stub extends Binder implements IXVpnService {
		    /**
		     * Both sides write and check this descriptor; enforceInterface throws
		     * SecurityException when an incoming token differs, so changing it breaks callers
		     * built with the old value.
		     */
		    private static final java.lang.String DESCRIPTOR = "app.soldavo.android.netblocker.IXVpnService";
		    /**
		     * Codes start at FIRST_CALL_TRANSACTION and must match on both sides; unknown codes
		     * fall through to Binder's own onTransact.
		     */
		    static final int TRANSACTION_setAppRule = IBinder.FIRST_CALL_TRANSACTION;
		    static final int TRANSACTION_configure = IBinder.FIRST_CALL_TRANSACTION + 1;
		    public static final int DEFAULT_IMPL_ID;

		    static {
		      DEFAULT_IMPL_ID = 0;
		    }

		    public Stub() {
		      // attachInterface lets queryLocalInterface on this binder return the Stub itself to
		      // callers in the same process.
		      this.attachInterface(this, DESCRIPTOR);
		    }

		    @Override
		    public IBinder asBinder() {
		      return this;
		    }

		    @Override
		    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
		      boolean _status = false;
		      switch(code) {
		        // INTERFACE_TRANSACTION asks which interface this binder implements; the answer is
		        // the descriptor.
		        case INTERFACE_TRANSACTION:
		          reply.writeString(DESCRIPTOR);
		          _status = true;
		          break;
		        case TRANSACTION_setAppRule:
		          data.enforceInterface(DESCRIPTOR);
		          String _packageName = data.readString();
		          // Read in the order the Proxy wrote them: package name, then unblocked,
		          // wifiBlocked, mobileBlocked.
		          boolean _unblocked = (data.readInt() != 0);
		          boolean _wifiBlocked = (data.readInt() != 0);
		          boolean _mobileBlocked = (data.readInt() != 0);
		          setAppRule(_packageName, _unblocked, _wifiBlocked, _mobileBlocked);
		          // writeNoException is what the Proxy's readException checks first; configure
		          // writes its result only after it.
		          reply.writeNoException();
		          _status = true;
		          break;
		        case TRANSACTION_configure:
		          data.enforceInterface(DESCRIPTOR);
		          boolean _granted = (data.readInt() != 0);
		          boolean _checkNewApps = (data.readInt() != 0);
		          boolean _resetByteCount = (data.readInt() != 0);
		          boolean _forceToGooglePlay = (data.readInt() != 0);
		          boolean res = configure(_granted, _checkNewApps, _resetByteCount, _forceToGooglePlay);
		          reply.writeNoException();
		          reply.writeInt(res ? 1 : 0);
		          _status = true;
		          break;
		        default:
		          _status = super.onTransact(code, data, reply, flags);
		      }
		      return _status;
		    }

		    public static class Proxy implements IXVpnService {
		      public IBinder remote;

		      public Proxy(IBinder remote) {
		        this.remote = remote;
		      }

		      @Override
			public void setAppRule(String packageName, boolean unblocked, boolean wifiBlocked, boolean mobileBlocked) throws RemoteException {
		        // Parcels come from a pool and are recycled in finally, even when transact or
		        // readException throws.
		        Parcel _data = Parcel.obtain();
		        Parcel _reply = Parcel.obtain();
		        try {
		          _data.writeInterfaceToken(DESCRIPTOR);
		          _data.writeString(packageName);
		          _data.writeInt(unblocked ? 1 : 0);
		          _data.writeInt(wifiBlocked ? 1 : 0);
		          _data.writeInt(mobileBlocked ? 1 : 0);
		          // Flag 0 makes the call synchronous, so the reply is filled before transact
		          // returns.
		          if (!this.remote.transact(TRANSACTION_setAppRule, _data, _reply, 0)) {
		            // No default implementation to fall back on.
		            int defaultImpl = Stub.DEFAULT_IMPL_ID;
		          }
		          // Rethrows any exception recorded in the reply before control returns to the
		          // caller.
		          _reply.readException();
		        } finally {
		          _reply.recycle();
		          _data.recycle();
		        }
		      }

		      @Override
			public boolean configure(boolean granted, boolean checkNewApps, boolean resetByteCount, boolean forceToGooglePlay) throws RemoteException {
		        Parcel _data = Parcel.obtain();
		        Parcel _reply = Parcel.obtain();
		        boolean _result = false;
		        try {
		          _data.writeInterfaceToken(DESCRIPTOR);
		          _data.writeInt(granted ? 1 : 0);
		          _data.writeInt(checkNewApps ? 1 : 0);
		          _data.writeInt(resetByteCount ? 1 : 0);
		          _data.writeInt(forceToGooglePlay ? 1 : 0);
		          if (!this.remote.transact(TRANSACTION_configure, _data, _reply, 0)) {
		            // No default implementation to fall back on.
		            int defaultImpl = Stub.DEFAULT_IMPL_ID;
		          }
		          _reply.readException();
		          // A reply of 0 gives false; any other int, for example 1, gives true.
		          _result = (_reply.readInt() != 0);
		        } finally {
		          _reply.recycle();
		          _data.recycle();
		        }
		        return _result;
		      }

		      @Override
		      public IBinder asBinder() {
		        // Returns the remote binder, whereas Stub.asBinder returns the Stub itself.
		        return remote;
		      }
		    }
		  }

		  void setAppRule(String packageName, boolean unblocked, boolean wifiBlocked, boolean mobileBlocked) throws RemoteException;

		  boolean configure(boolean granted, boolean checkNewApps, boolean resetByteCount, boolean forceToGooglePlay) throws RemoteException;
		}
