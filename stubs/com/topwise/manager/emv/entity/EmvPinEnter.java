// Stand-in for the Topwise terminal SDK (com.topwise.*), which is served nowhere: only the members that posfactory calls.
package com.topwise.manager.emv.entity;

import com.topwise.manager.emv.enums.ECVMStatus;

public class EmvPinEnter {
    private ECVMStatus ecvmStatus;
    private String plainTextPin;

    public ECVMStatus getEcvmStatus() {
        return ecvmStatus;
    }

    public void setEcvmStatus(ECVMStatus ecvmStatus) {
        this.ecvmStatus = ecvmStatus;
    }

    public void setPlainTextPin(String plainTextPin) {
        this.plainTextPin = plainTextPin;
    }
}
