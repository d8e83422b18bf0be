// Stand-in for the Topwise terminal SDK (com.topwise.*), which is served nowhere: only the members that posfactory calls.
package com.topwise.manager.emv.enums;

public enum EKernelType {
    EMV(0),
    CONTACTLESS(1);

    private final int kernelID;

    EKernelType(int kernelID) {
        this.kernelID = kernelID;
    }

    public int getKernelID() {
        return kernelID;
    }
}
