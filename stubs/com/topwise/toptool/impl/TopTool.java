// Stand-in for the Topwise terminal SDK (com.topwise.*), which is served nowhere: only the members that posfactory calls.
package com.topwise.toptool.impl;

import com.topwise.cloudpos.struct.BytesUtil;
import com.topwise.toptool.api.convert.IConvert;

public class TopTool {
    private static final TopTool INSTANCE = new TopTool();

    public static TopTool getInstance() {
        return INSTANCE;
    }

    public IConvert getConvert() {
        return BytesUtil::bytes2HexString;
    }
}
