// Stand-in for the Topwise terminal SDK (com.topwise.*), which is served nowhere: only the members that posfactory calls.
package com.topwise.cloudpos.aidl.smallscreen;

public enum SmallScreenDisplayMode {
    TEXT_DISPLAY_MODE_UP_CENTER
}
