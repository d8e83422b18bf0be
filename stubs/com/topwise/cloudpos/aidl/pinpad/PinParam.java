// Stand-in for the Topwise terminal SDK (com.topwise.*), which is served nowhere: only the members that posfactory calls.
package com.topwise.cloudpos.aidl.pinpad;

import android.os.Bundle;

/**
 * The PIN pad's request: the PIN key's slot and the PAN that the block is formed with. The pin
 * type, the fourth argument and the allowed lengths are taken and not used by the stand-in.
 */
public class PinParam {
    private final Bundle param = new Bundle();

    public PinParam(int keyIndex, int pinType, String pan, int unused, String pinLengths) {
        param.putInt("key_index", keyIndex);
        param.putString("pan", pan);
    }

    public Bundle getParam() {
        return param;
    }
}
