// Stand-in for the Topwise terminal SDK (com.topwise.*), which is served nowhere: only the members that posfactory calls.
package com.topwise.manager.emv.entity;

public class EmvAidParam {
    private final byte[] aid;
    private final byte[] version;

    public EmvAidParam(byte[] aid, byte[] version) {
        this.aid = aid;
        this.version = version;
    }

    public byte[] getVersion() {
        return version;
    }
}
