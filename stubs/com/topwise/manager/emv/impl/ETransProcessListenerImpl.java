// Stand-in for the Topwise terminal SDK (com.topwise.*), which is served nowhere: only the members that posfactory calls.
package com.topwise.manager.emv.impl;

import com.topwise.cloudpos.aidl.emv.level2.Combination;
import com.topwise.cloudpos.aidl.emv.level2.EmvCapk;
import com.topwise.manager.emv.entity.EmvAidParam;
import com.topwise.manager.emv.entity.EmvOnlineResp;
import com.topwise.manager.emv.entity.EmvPinEnter;
import com.topwise.manager.emv.enums.EKernelType;
import com.topwise.manager.emv.enums.EPinType;

import java.util.List;

/**
 * What the EMV kernel asks of the app, in the order it asks.
 */
public abstract class ETransProcessListenerImpl {
    public abstract List<Combination> onLoadCombinationParam();

    public abstract int onReqAppAidSelect(String[] aids);

    public abstract void onUpToAppKernelType(EKernelType type);

    public abstract EmvAidParam onFindCurAidParamProc(String aid);

    public abstract boolean onReqFinalAidSelect();

    public abstract EmvCapk onFindIssCapkParamProc(String rid, byte capkIndex);

    public abstract boolean onConfirmCardInfo(String cardNo);

    public abstract EmvPinEnter onReqGetPinProc(EPinType pinType, int pinTryCount);

    public abstract EmvOnlineResp onReqOnlineProc();

    public void onCompleteTrans(int result) {
    }
}
