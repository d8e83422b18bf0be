// Stand-in for the Topwise terminal SDK (com.topwise.*), which is served nowhere: only the members that posfactory calls.
package com.topwise.cloudpos.aidl.emv.level2;

/**
 * An AID the terminal supports; it matches the card AIDs that begin with it.
 */
public class Combination {
    private final byte[] aid;

    public Combination(byte[] aid) {
        this.aid = aid;
    }

    public byte[] getAid() {
        return aid;
    }
}
