// Stand-in for the Topwise terminal SDK (com.topwise.*), which is served nowhere: only the members that posfactory calls.
package com.topwise.manager.emv.api;

import com.topwise.manager.emv.impl.ETransProcessListenerImpl;

public interface IEmv {
    /**
     * The value the kernel holds for the tag, or null.
     */
    byte[] getTlv(int tag);

    boolean setTlv(int tag, byte[] value);

    /**
     * Stores each TLV of the list; false when the list is malformed.
     */
    boolean setTlvList(byte[] tlvList);

    /**
     * Runs one transaction on the card in the reader; blocks until onCompleteTrans has been called.
     */
    void emvProcess(ETransProcessListenerImpl listener);
}
