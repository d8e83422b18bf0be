// Stand-in for the Topwise terminal SDK (com.topwise.*), which is served nowhere: only the members that posfactory calls.
package com.topwise.cloudpos.aidl.pinpad;

import android.os.RemoteException;

public interface GetPinListener {
    void onInputKey(int len, String key) throws RemoteException;

    void onError(int errorCode) throws RemoteException;

    void onConfirmInput(byte[] pinBlock) throws RemoteException;

    void onCancelKeyPress() throws RemoteException;

    void onStopGetPin() throws RemoteException;

    void onTimeout() throws RemoteException;

    abstract class Stub implements GetPinListener {
    }
}
