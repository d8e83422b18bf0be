// Stand-in for the Topwise terminal SDK (com.topwise.*), which is served nowhere: only the members that posfactory calls.
package com.topwise.manager.emv.impl;

import com.topwise.cloudpos.aidl.emv.level2.Combination;
import com.topwise.cloudpos.struct.BytesUtil;
import com.topwise.manager.card.CardReader;
import com.topwise.manager.card.entity.CardData;
import com.topwise.manager.emv.api.IEmv;
import com.topwise.manager.emv.entity.EmvAidParam;
import com.topwise.manager.emv.entity.EmvOnlineResp;
import com.topwise.manager.emv.entity.EmvPinEnter;
import com.topwise.manager.emv.enums.ECVMStatus;
import com.topwise.manager.emv.enums.EKernelType;
import com.topwise.manager.emv.enums.EOnlineResult;
import com.topwise.manager.emv.enums.EPinType;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A plain EMV kernel: it takes the card's data from the reader and asks the listener in EMV
 * order, then ends with one of the result codes below. Every transaction goes online with an
 * online PIN; the cryptogram is a digest of the transaction's data, not a card's MAC.
 */
public class EmvKernel implements IEmv {
    public static final int ONLINE_APPROVE = 0;
    public static final int ONLINE_DECLINE = 1;
    public static final int ONLINE_FAILED = 2;
    public static final int TERMINATED = 3;

    private final Map<Integer, byte[]> tlv = new ConcurrentHashMap<>();
    private final CardReader reader;
    private int atc;

    public EmvKernel(CardReader reader) {
        this.reader = reader;
    }

    @Override
    public byte[] getTlv(int tag) {
        byte[] value = tlv.get(tag);
        return value == null ? null : value.clone();
    }

    @Override
    public boolean setTlv(int tag, byte[] value) {
        tlv.put(tag, value.clone());
        return true;
    }

    @Override
    public boolean setTlvList(byte[] data) {
        try {
            int i = 0;
            while (i < data.length) {
                int tag = data[i++] & 0xFF;
                if ((tag & 0x1F) == 0x1F) {
                    do {
                        tag = (tag << 8) | (data[i] & 0xFF);
                    } while ((data[i++] & 0x80) != 0);
                }
                int len = data[i++] & 0xFF;
                if (len > 0x80) {
                    int n = len & 0x7F;
                    len = 0;
                    while (n-- > 0) {
                        len = (len << 8) | (data[i++] & 0xFF);
                    }
                }
                if (i + len > data.length) {
                    return false;
                }
                tlv.put(tag, Arrays.copyOfRange(data, i, i + len));
                i += len;
            }
            return true;
        } catch (ArrayIndexOutOfBoundsException e) {
            return false;
        }
    }

    @Override
    public void emvProcess(ETransProcessListenerImpl listener) {
        listener.onCompleteTrans(process(listener));
    }

    private int process(ETransProcessListenerImpl listener) {
        CardData card = reader.getCard();
        if (card == null || card.getCardType() == CardData.ECardType.MAG) {
            return TERMINATED;
        }
        // The card's label comes with its selection; its records are read after final selection.
        byte[] label = card.getTags().get(0x50);
        if (label != null) {
            tlv.put(0x50, label);
        }

        // Application selection: the card's AIDs that a supported AID begins.
        List<Combination> combinations = listener.onLoadCombinationParam();
        List<String> candidates = new ArrayList<>();
        for (String aid : card.getAids()) {
            for (Combination combination : combinations) {
                if (aid.startsWith(BytesUtil.bytes2HexString(combination.getAid()))) {
                    candidates.add(aid);
                    break;
                }
            }
        }
        if (candidates.isEmpty()) {
            return TERMINATED;
        }
        int selected = candidates.size() == 1 ? 0 : listener.onReqAppAidSelect(candidates.toArray(new String[0]));
        if (selected < 0 || selected >= candidates.size()) {
            return TERMINATED;
        }
        String aid = candidates.get(selected);
        tlv.put(0x4F, BytesUtil.hexString2Bytes(aid));
        tlv.put(0x84, BytesUtil.hexString2Bytes(aid));
        listener.onUpToAppKernelType(card.getCardType() == CardData.ECardType.RF ? EKernelType.CONTACTLESS : EKernelType.EMV);

        EmvAidParam aidParam = listener.onFindCurAidParamProc(aid);
        if (aidParam == null) {
            return TERMINATED;
        }
        tlv.put(0x9F09, aidParam.getVersion());
        byte[] unpredictable = new byte[4];
        new SecureRandom().nextBytes(unpredictable);
        tlv.put(0x9F37, unpredictable);
        if (!listener.onReqFinalAidSelect()) {
            return TERMINATED;
        }
        tlv.putAll(card.getTags());

        // Offline data authentication needs the issuer's CA key; without it TVR says not performed.
        byte[] tvr = new byte[5];
        byte[] capkIndex = tlv.get(0x8F);
        // Finding a CA key is the only check made here: no signature or card data is verified with
        // it, whereas an EMV kernel uses the key to authenticate the card's static or dynamic data
        // before deciding the TVR bit.
        if (capkIndex == null || listener.onFindIssCapkParamProc(aid.substring(0, 10), capkIndex[0]) == null) {
            tvr[0] |= (byte) 0x80;
        }
        String track2 = BytesUtil.bytes2HexString(tlv.get(0x57));
        if (!listener.onConfirmCardInfo(track2.substring(0, track2.indexOf('D')))) {
            return TERMINATED;
        }

        EmvPinEnter pin = listener.onReqGetPinProc(EPinType.ONLINE_PIN_REQ, 3);
        if (pin.getEcvmStatus() == ECVMStatus.ENTER_BYPASS) {
            tvr[2] |= 0x08;
        } else if (pin.getEcvmStatus() != ECVMStatus.ENTER_OK) {
            return TERMINATED;
        }

        // Terminal risk management and the first cryptogram, an ARQC.
        atc++;
        tlv.put(0x95, tvr);
        tlv.put(0x9B, new byte[]{(byte) 0xE8, 0x00});
        // The transaction counter here is kept by this kernel object, starting from zero for each
        // instance, and overwrites any counter taken from the card's tags; in EMV the ATC is the
        // card's own counter, which the card reports.
        tlv.put(0x9F36, new byte[]{(byte) (atc >> 8), (byte) atc});
        tlv.put(0x9A, BytesUtil.hexString2Bytes(new SimpleDateFormat("yyMMdd", Locale.US).format(new Date())));
        tlv.putIfAbsent(0x9C, new byte[]{0x00});
        tlv.putIfAbsent(0x9F02, new byte[6]);
        generateAc((byte) 0x80);

        EmvOnlineResp resp = listener.onReqOnlineProc();
        if (resp == null || resp.geteOnlineResult() == EOnlineResult.ONLINE_ABORT) {
            return ONLINE_FAILED;
        }
        tlv.put(0x8A, resp.getAuthRespCode());
        boolean approved = resp.geteOnlineResult() == EOnlineResult.ONLINE_APPROVE;
        // The second cryptogram: a TC on approval, an AAC on decline.
        generateAc(approved ? (byte) 0x40 : 0x00);
        return approved ? ONLINE_APPROVE : ONLINE_DECLINE;
    }

    private void generateAc(byte cryptogramInfo) {
        tlv.put(0x9F27, new byte[]{cryptogramInfo});
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (int tag : new int[]{0x57, 0x9F02, 0x9A, 0x9C, 0x95, 0x9F36, 0x9F37, 0x9F27}) {
                digest.update(tlv.get(tag));
            }
            tlv.put(0x9F26, Arrays.copyOf(digest.digest(), 8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
