/*
 * Defines a Binder contract for calls from a client process into a remote helper library service.
 * Client code gets a Proxy from asInterface, and the Proxy turns each call into a numbered
 * transaction. On the service side, Stub.onTransact reads that transaction and calls the matching
 * method of the concrete Stub subclass. Proxy and Stub share the transaction codes, the DESCRIPTOR
 * token and the field order within each Parcel, so a change to one side must be matched on the
 * other. A nullable Parcelable is sent as an int flag: 1 followed by its fields, or 0 alone for
 * null.
 */
package com.valsaro.tmoid.helperlib.impl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * The definition of the Binder interface between the local proxy and the
 * remote helperlib implementation.
 */
public interface IHelperLibrary extends IInterface {
	/**
	 * On the wire the boolean is an int: the Stub writes 1 for true and 0 for false, and the Proxy
	 * reads any nonzero value as true.
	 */
	boolean isAuthenticated() throws RemoteException;

	String getAuthenticatedUserIdentifier() throws RemoteException;

	APIResponse getAuthorizationCode(APIRequestForAuthorizationCode req)
			throws RemoteException;

	APIResponse getAccessToken(APIRequestForAccessToken req)
			throws RemoteException;
	
	ConsumerProfileIPC getProfileInformation(String sessionId) throws RemoteException;

	abstract class Stub extends Binder implements IHelperLibrary {
		/**
		 * The Stub switch and the Proxy calls both use these codes, each a fixed offset from
		 * FIRST_CALL_TRANSACTION; getAccessToken, for example, is FIRST_CALL_TRANSACTION + 3.
		 * Changing a value breaks any peer that uses a different one.
		 */
		static final int TRANSACTION_isAuthenticated = IBinder.FIRST_CALL_TRANSACTION + 0;
		static final int TRANSACTION_getAuthenticatedUserIdentifier = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_getAuthorizationCode = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_getAccessToken = IBinder.FIRST_CALL_TRANSACTION + 3;
	    static final int TRANSACTION_getProfileInformation = IBinder.FIRST_CALL_TRANSACTION + 4;

		/**
		 * The Proxy writes this token as the interface token of each request, and onTransact
		 * checks it; it is also the key for the local-interface lookup.
		 */
		private static final String DESCRIPTOR = "com.valsaro.tmoid.helperlib.impl.IHelperLibrary";

		public Stub() {
			// Registering this object under DESCRIPTOR makes queryLocalInterface return it to
			// callers in the same process.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Returns null for a null binder. If the binder lives in the same process it returns the
		 * Stub itself, so no parceling takes place; otherwise it wraps the binder in a Proxy.
		 */
		public static IHelperLibrary asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof IHelperLibrary))) {
				return ((IHelperLibrary) iin);
			}
			return new IHelperLibrary.Stub.Proxy(obj);
		}

		public IBinder asBinder() {
			return this;
		}

		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			switch (code) {
			// Answers the framework's descriptor query with the same string the Proxy sends as its
			// token.
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_isAuthenticated: {
				// The interface token comes before the arguments in the Parcel, so it must be
				// checked before any argument is read.
				data.enforceInterface(DESCRIPTOR);
				boolean result = this.isAuthenticated();
				// The Proxy's readException consumes this header before it reads the result, so
				// the header must be written first.
				reply.writeNoException();
				reply.writeInt((result ? 1 : 0));
				return true;
			}
			case TRANSACTION_getAuthenticatedUserIdentifier: {
				data.enforceInterface(DESCRIPTOR);
				String result = this.getAuthenticatedUserIdentifier();
				reply.writeNoException();
				reply.writeString(result);
				return true;
			}
			case TRANSACTION_getAuthorizationCode: {
				data.enforceInterface(DESCRIPTOR);
				com.valsaro.tmoid.helperlib.impl.APIRequestForAuthorizationCode arg0;
				// A nonzero flag means the request's fields follow and are rebuilt through
				// CREATOR; a flag of 0 passes null to the implementation.
				if ((0 != data.readInt())) {
					arg0 = com.valsaro.tmoid.helperlib.impl.APIRequestForAuthorizationCode.CREATOR.createFromParcel(data);
				} else {
					arg0 = null;
				}
				com.valsaro.tmoid.helperlib.impl.APIResponse result = this
						.getAuthorizationCode(arg0);
				reply.writeNoException();
				// A null response is sent as a lone 0, which the Proxy turns back into null.
				if ((result != null)) {
					reply.writeInt(1);
					result.writeToParcel(reply,
							Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				} else {
					reply.writeInt(0);
				}
				return true;
			}
			case TRANSACTION_getAccessToken: {
				data.enforceInterface(DESCRIPTOR);
				com.valsaro.tmoid.helperlib.impl.APIRequestForAccessToken arg0;
				if ((0 != data.readInt())) {
					arg0 = com.valsaro.tmoid.helperlib.impl.APIRequestForAccessToken.CREATOR.createFromParcel(data);
				} else {
					arg0 = null;
				}
				com.valsaro.tmoid.helperlib.impl.APIResponse result = this
						.getAccessToken(arg0);
				reply.writeNoException();
				if ((result != null)) {
					reply.writeInt(1);
					result.writeToParcel(reply,
							Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				} else {
					reply.writeInt(0);
				}
				return true;
			}
			case TRANSACTION_getProfileInformation: {
                data.enforceInterface(DESCRIPTOR);
                // The session id is a bare string with no presence flag, so it is read with
                // readString and no flag check.
                String sessionId = data.readString();
                ConsumerProfileIPC result = this.getProfileInformation(sessionId);
                reply.writeNoException();
                if ((result != null)) {
                    reply.writeInt(1);
                    result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                } else {
                    reply.writeInt(0);
                }
                return true;
            }
			}
			// Codes not handled above go to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IHelperLibrary {
			/**
			 * The remote object that receives every transaction; asBinder returns it rather than
			 * this Proxy.
			 */
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			public IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			public boolean isAuthenticated() throws RemoteException {
				// Both parcels come from the pool, and the finally block recycles them even when
				// transact or readException throws.
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean ret = false;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// A flags value of 0 makes this a blocking two-way call, so the reply is
					// filled when transact returns.
					mRemote.transact(
							IHelperLibrary.Stub.TRANSACTION_isAuthenticated,
							_data, _reply, 0);
					// Rethrows an exception the service wrote into the reply; otherwise it skips
					// the no-exception header so the result can be read.
					_reply.readException();
					ret = (0 != _reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return ret;
			}

			public String getAuthenticatedUserIdentifier()
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				String ret = null;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(
							IHelperLibrary.Stub.TRANSACTION_getAuthenticatedUserIdentifier,
							_data, _reply, 0);
					_reply.readException();
					ret = _reply.readString();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return ret;
			}

			public APIResponse getAuthorizationCode(
					APIRequestForAuthorizationCode arg0) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				APIResponse ret = null;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// The field order here must match what the Stub reads: flag first, then the
					// request's own fields.
					if ((arg0 != null)) {
						_data.writeInt(1);
						arg0.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					mRemote.transact(
							IHelperLibrary.Stub.TRANSACTION_getAuthorizationCode,
							_data, _reply, 0);
					_reply.readException();
					// This mirrors the Stub's reply format: a 0 flag gives null, and a nonzero
					// flag means an APIResponse follows.
					if ((0 != _reply.readInt())) {
						ret = APIResponse.CREATOR.createFromParcel(_reply);
					} else {
						ret = null;
					}
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return ret;
			}

			public APIResponse getAccessToken(APIRequestForAccessToken arg0)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				APIResponse ret = null;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					if ((arg0 != null)) {
						_data.writeInt(1);
						arg0.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					mRemote.transact(
							IHelperLibrary.Stub.TRANSACTION_getAccessToken,
							_data, _reply, 0);
					_reply.readException();
					if ((0 != _reply.readInt())) {
						ret = APIResponse.CREATOR.createFromParcel(_reply);
					} else {
						ret = null;
					}
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return ret;
			}
			
			public ConsumerProfileIPC getProfileInformation(String sessionId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                ConsumerProfileIPC result = null;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Written right after the token with no flag, matching the readString in the
                    // Stub's getProfileInformation case.
                    _data.writeString(sessionId);
                    mRemote.transact(IHelperLibrary.Stub.TRANSACTION_getProfileInformation, _data, _reply, 0);
                    _reply.readException();
                    if ((0 != _reply.readInt())) {
                        result = ConsumerProfileIPC.CREATOR.createFromParcel(_reply);
                    } else {
                        result = null;
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }
		}
	}
}
