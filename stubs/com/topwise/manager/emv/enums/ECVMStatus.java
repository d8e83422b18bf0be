// Stand-in for the Topwise terminal SDK (com.topwise.*), which is served nowhere: only the members that posfactory calls.
package com.topwise.manager.emv.enums;

public enum ECVMStatus {
    ENTER_OK,
    ENTER_BYPASS,
    ENTER_CANCEL
}
