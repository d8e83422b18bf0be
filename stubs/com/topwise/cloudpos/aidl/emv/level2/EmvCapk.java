// Stand-in for the Topwise terminal SDK (com.topwise.*), which is served nowhere: only the members that posfactory calls.
package com.topwise.cloudpos.aidl.emv.level2;

public class EmvCapk {
    private final byte[] rid;
    private final byte index;
    private final byte[] modulus;
    private final byte[] exponent;

    public EmvCapk(byte[] rid, byte index, byte[] modulus, byte[] exponent) {
        this.rid = rid;
        this.index = index;
        this.modulus = modulus;
        this.exponent = exponent;
    }
}
