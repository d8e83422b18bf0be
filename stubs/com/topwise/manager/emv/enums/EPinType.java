// Stand-in for the Topwise terminal SDK (com.topwise.*), which is served nowhere: only the members that posfactory calls.
package com.topwise.manager.emv.enums;

public enum EPinType {
    ONLINE_PIN_REQ(0),
    OFFLINE_PLAIN_TEXT_PIN_REQ(1);

    private final int type;

    EPinType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
