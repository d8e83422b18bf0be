package com.zendania.posfactory.topwise.emv;

import com.topwise.manager.emv.api.IEmv;

import java.io.ByteArrayOutputStream;

/**
 * Field 55: the ICC data tags sent to the host, packed as TLVs from the kernel's values.
 */
public class EmvTags {
    private static final int[] F55_TAGS = {
            0x9F26, 0x9F27, 0x9F10, 0x9F37, 0x9F36, 0x95, 0x9A, 0x9C, 0x9F02, 0x5F2A, 0x82,
            0x9F1A, 0x9F03, 0x9F33, 0x9F34, 0x9F35, 0x9F1E, 0x84, 0x9F09, 0x9F41, 0x5F34
    };

    public static byte[] getF55(IEmv emv) {
        return getTlvList(emv, F55_TAGS);
    }

    /**
     * The TLVs of the tags that the kernel holds, in the order given; absent tags are left out.
     */
    public static byte[] getTlvList(IEmv emv, int[] tags) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int tag : tags) {
            byte[] value = emv.getTlv(tag);
            if (value == null) {
                continue;
            }
            if (tag > 0xFF) {
                out.write(tag >> 8);
            }
            out.write(tag);
            if (value.length > 0x7F) {
                out.write(0x81);
            }
            out.write(value.length);
            out.write(value, 0, value.length);
        }
        return out.toByteArray();
    }
}
