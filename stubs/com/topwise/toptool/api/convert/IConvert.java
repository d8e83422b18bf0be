// Stand-in for the Topwise terminal SDK (com.topwise.*), which is served nowhere: only the members that posfactory calls.
package com.topwise.toptool.api.convert;

public interface IConvert {
    /**
     * The bytes as upper-case hex, two digits each.
     */
    String bcdToStr(byte[] bcd);
}
