// Stand-in for the Topwise terminal SDK (com.topwise.*), which is served nowhere: only the members that posfactory calls.
package com.topwise.cloudpos.aidl.smallscreen;

public enum SmallScreenTextSize {
    TEXT_SIZE_NORMAL
}
