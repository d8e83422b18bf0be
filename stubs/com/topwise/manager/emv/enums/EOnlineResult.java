// Stand-in for the Topwise terminal SDK (com.topwise.*), which is served nowhere: only the members that posfactory calls.
package com.topwise.manager.emv.enums;

public enum EOnlineResult {
    ONLINE_APPROVE,
    ONLINE_DENIAL,
    ONLINE_ABORT
}
