// Stand-in for the Topwise terminal SDK (com.topwise.*), which is served nowhere: only the members that posfactory calls.
package com.topwise.manager.emv.entity;

import com.topwise.manager.emv.enums.EOnlineResult;

public class EmvOnlineResp {
    private byte[] authRespCode;
    private EOnlineResult eOnlineResult;

    public byte[] getAuthRespCode() {
        return authRespCode;
    }

    public void setAuthRespCode(byte[] authRespCode) {
        this.authRespCode = authRespCode;
    }

    public EOnlineResult geteOnlineResult() {
        return eOnlineResult;
    }

    public void seteOnlineResult(EOnlineResult eOnlineResult) {
        this.eOnlineResult = eOnlineResult;
    }
}
