/*
 * Supplies the EMV kernel's callbacks for one transaction, answering AID, combination and CAPK
 * lookups from the card-scheme list given at construction and copying card data read from kernel
 * TLV tags into the shared TransData. AID choice, PIN entry and online authorisation are handed to
 * the UI binding, and the calling thread then waits until onAidSelected, a PIN pad callback,
 * onOnlineResults, onUserCancel or abortPinEntry answers. PIN entry has two stages: a wait of up
 * to 60 seconds for setPinPadLayout, then a call to PIN pad 0 with the button digits and layout,
 * followed by a second wait for its result. After the online answer, track 2, TVR, TSI and field
 * 55 are stored before the response goes back to the kernel, and onCompleteTrans reports the final
 * result to the UI.
 */
package com.zendania.posfactory.topwise.emv;

import android.os.Bundle;
import android.os.ConditionVariable;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Button;

import com.zendania.poscontractor.sdkbinding.interfaces.cardinterface.IBaseCardUiBinding;
import com.zendania.poscontractor.sdkbinding.interfaces.cardinterface.IEmvUiBinding;
import com.zendania.poscontractor.sdkbinding.models.EntryMode;
import com.zendania.poscontractor.sdkbinding.models.OnlineResultData;
import com.zendania.poscontractor.sdkbinding.models.TransData;
import com.zendania.poscontractor.sdkbinding.tms.entities.cardscheme.Aid;
import com.zendania.poscontractor.sdkbinding.tms.entities.cardscheme.Capk;
import com.zendania.poscontractor.sdkbinding.tms.entities.cardscheme.CardScheme;
import com.zendania.poscontractor.sdkbinding.tms.utils.CardSchemeUtilsKt;
import com.zendania.posfactory.topwise.sdkbindingimpl.data.DataMapperKt;
import com.topwise.cloudpos.aidl.emv.level2.Combination;
import com.topwise.cloudpos.aidl.emv.level2.EmvCapk;
import com.topwise.cloudpos.aidl.pinpad.AidlPinpad;
import com.topwise.cloudpos.aidl.pinpad.GetPinListener;
import com.topwise.cloudpos.aidl.pinpad.PinParam;
import com.topwise.cloudpos.struct.BytesUtil;
import com.topwise.manager.AppLog;
import com.topwise.manager.TopUsdkManage;
import com.topwise.manager.emv.api.IEmv;
import com.topwise.manager.emv.entity.EmvAidParam;
import com.topwise.manager.emv.entity.EmvOnlineResp;
import com.topwise.manager.emv.entity.EmvPinEnter;
import com.topwise.manager.emv.enums.ECVMStatus;
import com.topwise.manager.emv.enums.EKernelType;
import com.topwise.manager.emv.enums.EOnlineResult;
import com.topwise.manager.emv.enums.EPinType;
import com.topwise.manager.emv.impl.ETransProcessListenerImpl;
import com.topwise.toptool.api.convert.IConvert;
import com.topwise.toptool.impl.TopTool;

import java.util.ArrayList;
import java.util.List;

/**
 * Bridges EMV kernel callbacks to the UI through IEmvUiBinding. The kernel thread blocks on the
 * shared cv until a UI callback (onAidSelected, onOnlineResults, onUserCancel, abortPinEntry) opens
 * whichever cv is current, so each wait must create its cv before the UI can answer. setPinPadLayout
 * opens only layoutCv, the cv of the wait for the layout.
 */
public class EmvTransProcessImpl extends ETransProcessListenerImpl {
    private static final String TAG = EmvTransProcessImpl.class.getSimpleName();
    private TransData transData;
    /**
     * Used to turn the BCD tag values read from the kernel into digit strings before they are
     * stored in transData.
     */
    private IConvert convert = TopTool.getInstance().getConvert();

    /**
     * Replaced at the start of each wait, so an answer from the UI opens the wait that is in
     * progress. The UI callbacks do nothing while it is still null, which is the case before the
     * first wait.
     */
    private ConditionVariable cv;
    /**
     * onReqGetPinProc replaces this on every PIN request, so setPinPadLayout ends that request's
     * wait only if it is called after onRequestUserPin has been issued.
     */
    private ConditionVariable layoutCv = new ConditionVariable();
    /**
     * Index returned to the kernel by onReqAppAidSelect. It is not reset, so a cancelled selection
     * returns the last stored index, which is 0 at first.
     */
    private int selectedAid = 0;

    /**
     * Read by the combination, AID and CAPK lookups. It is iterated without a null check, so it
     * must be non-null.
     */
    private ArrayList<CardScheme> cardSchemeList;


    /**
     * Fallback digit order used when the PIN pad cannot report its own. It has ten entries, one
     * for each digit button that updateKeyBoard labels.
     */
    private static final byte[] DEFAULT_RANDOM =
            {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};

    /**
     * updateKeyBoard reads indices 0 to 9, so this must hold at least ten entries.
     */
    private byte[] randNum;


    public static final int SHOW = 0x99;
    /**
     * Bounds each of the two waits in onReqGetPinProc separately, so a PIN request can block for
     * up to two minutes in total.
     */
    private static final long PIN_ENTRY_TIMEOUT_MS = 60_000L;

    // Volatile so cancellation requested from another thread is visible
    // without synchronisation.
    private volatile boolean abortPinEntry = false;

    private AidlPinpad mPinpad = TopUsdkManage.getInstance().getPinpad(0);
    private IEmvUiBinding emvUiBinding;
    /**
     * Set by setPinPadLayout. Buttons 0 to 9 get digit labels, and getKeyLayout reads buttons 0 to
     * 12, so the list needs at least 13 entries. While it is null, getPin receives neither button
     * digits nor a layout.
     */
    ArrayList<Button> pinPadButtons;
    /**
     * Written only by a successful onOnlineResults and read by onReqOnlineProc once its wait ends.
     */
    private EmvOnlineResp onlineResp;


    private IEmv emv;

    public EmvTransProcessImpl(IEmvUiBinding emvUiBinding,
                               TransData transData,
                               IEmv emv, ArrayList<CardScheme> cardSchemeList) {
        this.emvUiBinding = emvUiBinding;
        this.transData = transData;
        this.emv = emv;
        this.cardSchemeList = cardSchemeList;
    }

    /**
     * Shows the candidate list and then blocks with no timeout until onAidSelected or onUserCancel
     * opens cv. It returns the index stored by onAidSelected.
     */
    public int onReqAppAidSelect(String[] strings) {
        AppLog.d(TAG, "requestAidSelect = ");
        // Created before the UI is asked, so that an answer arriving immediately opens this cv and
        // not an older one.
        cv = new ConditionVariable();
        emvUiBinding.onRequestAidSelect(strings);
        if (null != cv) {
            cv.block();
        }
        AppLog.d(TAG, "selectedAid = " + selectedAid);
        return selectedAid;
    }

    public void onUpToAppKernelType(EKernelType type) {
        transData.kernelType = type.getKernelID();
    }

    public boolean onReqFinalAidSelect() {
        AppLog.d(TAG, "finalAidSelect = ");
        String aid = null;
        // Tag 50 is optional; without it the label shown is empty.
        String applicationLabel = "";
        String random = null;
        // Reads the AID (tag 4F), the unpredictable number (9F37) and the optional application
        // label (50) from the kernel.
        byte[] aucAid = emv.getTlv(0x4F);
        byte[] aucRandom = emv.getTlv(0x9F37);
        byte[] aucApplicationLabel = emv.getTlv(0x50);
        if (aucApplicationLabel != null) {
            // Decoded with the platform default charset.
            applicationLabel = new String(aucApplicationLabel);
            Log.d(TAG, "applicationLabel: " + applicationLabel);
        }
        // Returns false when the kernel holds no AID. In that case nothing is stored and the UI is
        // not told.
        if (aucAid != null) {
            aid = BytesUtil.bytes2HexString(aucAid);
            random =BytesUtil.bytes2HexString(aucRandom);
            transData.aid = aid;
            transData.setRandom(random);
            // Captures track 2, PAN, expiry and sequence number as soon as the final AID is known,
            // for each of those tags that is already present.
            saveCardInfoAndCardSeq();
            emvUiBinding.onShowFinalAidSelect(applicationLabel);
            Log.d(TAG, "aid: " + aid);
            return true;
        } else {
            return false;
        }
    }

    public boolean onConfirmCardInfo(String cardNo) {
        AppLog.d(TAG, "confirmCardInfo = " + cardNo);
        // The card number is stored as the PAN, and the card is confirmed for contactless and
        // every other entry mode alike.
        transData.pan = cardNo;

        if (transData.enterMode == EntryMode.CTL) {
            return true;
        } else {
            return true;
        }
    }

    /**
     * Sets the flag before opening cv so that the woken thread sees it. Only the layout wait
     * checks the flag. During the PIN pad wait, opening cv leaves pinResultReceived false, so the
     * request ends as a time-out.
     */
    public void abortPinEntry() {
        AppLog.d(TAG, "abortPinEntry()");
        abortPinEntry = true;
        // Read into a local so that the null check and the open act on the same instance, even if
        // cv is replaced concurrently.
        ConditionVariable local = cv;
        if (local != null) local.open();
    }

    public EmvPinEnter onReqGetPinProc(EPinType pinType, int pinTryCount) {
        AppLog.d(TAG, "requestPinBlock = ");
        EmvPinEnter emvPinEnter = new EmvPinEnter();
        // Cleared so that an abort left over from an earlier request does not cancel this one.
        abortPinEntry = false;

        // Wait for the UI to hand over the PIN pad layout (setPinPadLayout),
        // a cancellation (abortPinEntry) or the timeout.
        cv = layoutCv = new ConditionVariable();
        // The first flag is true only for an offline plain-text PIN request.
        emvUiBinding.onRequestUserPin(pinType.getType() == EPinType.OFFLINE_PLAIN_TEXT_PIN_REQ.getType(),
                pinTryCount, true);
        // block returns false when the 60-second limit passes without an open.
        boolean signalled = cv.block(PIN_ENTRY_TIMEOUT_MS);

        // Cancelled or timed out before the PIN pad was started.
        if (abortPinEntry || !signalled) {
            abortPinEntry = false;
            Log.d(TAG, "onReqGetPinProc: cancelled before PIN entry ("
                    + (signalled ? "decline" : "timeout") + ") — returning ENTER_CANCEL");
            emvPinEnter.setEcvmStatus(ECVMStatus.ENTER_CANCEL);
            return emvPinEnter;
        }

        // Replaced before getPin so that a callback arriving at any time opens this cv, not the
        // one already opened by setPinPadLayout, which a later layout opens again.
        cv = new ConditionVariable();
        Log.d("Zendania", "Resume Process = ");
        // A one-element array so the anonymous listener can record that the PIN pad answered.
        // After the second wait it separates a real answer from a time-out or an abort.
        boolean[] pinResultReceived = {false};
        try {
            PinParam pinParam = new PinParam(0, pinType.getType(),
                    transData.pan, 4, "0,4,5,6");
            Bundle params = pinParam.getParam();

            // Digits and layout are sent only when the UI has supplied buttons.
            if (pinPadButtons != null) {
                try {
                    mPinpad.setPinKeyboardMode(1);
                    randNum = mPinpad.getButtonNum();
                    params.putByteArray("pin_button_num", randNum);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    randNum = DEFAULT_RANDOM;
                }
                // Labels the digit buttons in the same order that is passed as pin_button_num,
                // then sends each button's screen rectangle.
                updateKeyBoard();
                params.putByteArray("pin_key_layout", getKeyLayout());
            }

            // Returns before PIN entry ends. The result arrives later through these callbacks, and
            // each result callback opens the cv created above.
            mPinpad.getPin(params, new GetPinListener.Stub() {

                @Override
                public void onInputKey(int times, String tip) throws RemoteException {
                    Log.i(TAG, " onInputKey");
                    emvUiBinding.onPinInput(times);
                }

                @Override
                public void onError(int errorCode) throws RemoteException {
                    Log.i(TAG, " onError " + errorCode);
                    pinResultReceived[0] = true;
                    emvPinEnter.setEcvmStatus(ECVMStatus.ENTER_CANCEL);
                    cv.open();
                    emvUiBinding.onPinResult(IBaseCardUiBinding.PinResult.FAIL, null);
                }

                @Override
                public void onConfirmInput(byte[] pin) throws RemoteException {
                    pinResultReceived[0] = true;
                    if (pin == null || pin.length == 0) {
                        emvPinEnter.setEcvmStatus(ECVMStatus.ENTER_BYPASS);
                        transData.setHasPin(false);
                        emvUiBinding.onPinResult(IBaseCardUiBinding.PinResult.BYPASS, null);
                    } else {
                        String pinblock = convert.bcdToStr(pin);
                        Log.i(TAG, " onConfirmInput");

                        emvPinEnter.setEcvmStatus(ECVMStatus.ENTER_OK);
                        if (pinType == EPinType.ONLINE_PIN_REQ) {
                            Log.d(TAG, "onConfirmInput pinType == EPinType.ONLINE_PIN_REQ");
                            transData.setHasPin(true);
                            transData.pinblock = pinblock;
                            Log.d(TAG, "PinBlock received");
                            emvUiBinding.onPinResult(IBaseCardUiBinding.PinResult.SUCCESS, pinblock);
                        } else {
                            Log.d(TAG, "onConfirmInput pinType == Else");
                            transData.setHasPin(false);
                            emvPinEnter.setPlainTextPin(pinblock);
                            emvUiBinding.onPinResult(IBaseCardUiBinding.PinResult.SUCCESS, null);
                        }
                    }
                    // Opened last, after every branch has filled emvPinEnter, so the waiting
                    // thread reads the finished result.
                    cv.open();
                }

                @Override
                public void onCancelKeyPress() throws RemoteException {
                    Log.i(TAG, " onCancelKeyPress ");
                    pinResultReceived[0] = true;
                    emvPinEnter.setEcvmStatus(ECVMStatus.ENTER_CANCEL);
                    cv.open();
                    emvUiBinding.onPinResult(IBaseCardUiBinding.PinResult.CANCEL, null);
                }

                @Override
                public void onStopGetPin() throws RemoteException {
                    Log.i(TAG, " onStopGetPin ");
                    pinResultReceived[0] = true;
                    emvPinEnter.setEcvmStatus(ECVMStatus.ENTER_CANCEL);
                    emvUiBinding.onPinResult(IBaseCardUiBinding.PinResult.TIME_OUT, null);
                    cv.open();
                }

                @Override
                public void onTimeout() throws RemoteException {
                    Log.i(TAG, "get  onTimeout  ");
                    pinResultReceived[0] = true;
                    emvPinEnter.setEcvmStatus(ECVMStatus.ENTER_CANCEL);
                    emvUiBinding.onPinResult(IBaseCardUiBinding.PinResult.TIME_OUT, null);
                    cv.open();
                }
            });
        } catch (Exception e) {
            Log.d(TAG, "requestPinBlock Exception");
            e.printStackTrace();
            pinResultReceived[0] = true;
            emvPinEnter.setEcvmStatus(ECVMStatus.ENTER_CANCEL);
            emvUiBinding.onPinResult(IBaseCardUiBinding.PinResult.FAIL, null);
            cv.open();
        }
        // Wait for a PIN pad callback; if none arrives in time, treat it as cancelled.
        cv.block(PIN_ENTRY_TIMEOUT_MS);
        Log.d(TAG, "onReqGetPinProc: PIN entry unblocked, pinResultReceived=" + pinResultReceived[0]);
        if (!pinResultReceived[0]) {
            Log.w(TAG, "PIN entry safety timeout fired — hardware SDK did not respond in " + PIN_ENTRY_TIMEOUT_MS + "ms");
            emvPinEnter.setEcvmStatus(ECVMStatus.ENTER_CANCEL);
            emvUiBinding.onPinResult(IBaseCardUiBinding.PinResult.TIME_OUT, null);
        }
        return emvPinEnter;
    }

    public EmvOnlineResp onReqOnlineProc() {
        Log.i(TAG, "onRequestOnline =========== ");
        // Blocks below with no timeout until onOnlineResults or onUserCancel opens this cv.
        cv = new ConditionVariable();

        emvUiBinding.onRequestOnline();

        cv.block();

        // Runs after the online step so that tags the kernel holds by now are also stored, along
        // with the TVR and TSI values and field 55 for the host.
        saveCardInfoAndCardSeq();
        saveTvrTsi();
        saveField55();
        Log.d(TAG, "onlineResp = " + this.onlineResp);

        // A missing response, or one without an authorisation response code, is returned to the
        // kernel as ONLINE_ABORT. A response with a code is returned as mapped.
        if (onlineResp == null) {
            Log.d(TAG, "onlineResp == null");
            this.onlineResp = new EmvOnlineResp();
            this.onlineResp.seteOnlineResult(EOnlineResult.ONLINE_ABORT);
        } else {

            if (onlineResp.getAuthRespCode() != null) {
                String sRespCode = convert.bcdToStr(this.onlineResp.getAuthRespCode());
                Log.d(TAG, "sRespCode = " + sRespCode);
            }
            else{
                this.onlineResp = new EmvOnlineResp();
                this.onlineResp.seteOnlineResult(EOnlineResult.ONLINE_ABORT);
            }
        }
        return this.onlineResp;
    }

    /**
     * Builds one Combination for each AID of each scheme, in list order. AIDs that appear in more
     * than one scheme are all kept.
     */
    public List<Combination> onLoadCombinationParam() {
        AppLog.d(TAG, " onLoadCombinationParam =========");
        List<Combination> aidCombinations = new ArrayList<>();
        for (CardScheme cardScheme : cardSchemeList) {
            for (Aid aid : cardScheme.getAids()) {
                aidCombinations.add(DataMapperKt.toCombination(aid));
            }
        }
        return aidCombinations;
    }

    public EmvAidParam onFindCurAidParamProc(String sAid) {
        AppLog.d(TAG, " onFindCurAidParamProc =========" + sAid);
        // Returns null when no configured AID matches sRid... rather, when no configured AID
        // matches sAid.
        Aid aid = CardSchemeUtilsKt.getAidParamsByAid(this.cardSchemeList, sAid);
        if (aid == null) {
            return null;
        }
        return DataMapperKt.toEmvAidParam(aid);
    }

    public EmvCapk onFindIssCapkParamProc(String sRid, byte bCapkIndex) {
        AppLog.d(TAG, " onFindIssCapkParamProc =========" + sRid + " bCapkIndex = " + BytesUtil.byte2HexString(bCapkIndex));
        // The index byte is turned into a string with byte2HexString before the lookup, so CAPKs
        // are matched by that string form. A miss returns null.
        Capk capk = CardSchemeUtilsKt.getCapkByRid(this.cardSchemeList, sRid, BytesUtil.byte2HexString(bCapkIndex));
        if (capk == null) {
            return null;
        }
        return DataMapperKt.toEmvCapk(capk);
    }

    /**
     * Each field of transData is overwritten only when its tag is present and non-empty. Otherwise
     * the earlier value stays.
     */
    private void saveCardInfoAndCardSeq() {
        String strTrack2, pan;

        byte[] track2 = emv.getTlv(0x57);
        // Before the card's records are read there is no track 2 yet, and track2 and pan are kept.
        if (null != track2 && track2.length > 0) {
            strTrack2 = convert.bcdToStr(track2);
            // Drops everything from the first 'F' onward, which removes the padding nibble of
            // track 2. For example, "1234567890123456D2512F" becomes "1234567890123456D2512". A
            // string with no 'F' is kept whole.
            strTrack2 = strTrack2.split("F")[0];
            transData.track2 = strTrack2;

            AppLog.d(TAG, " saveCardInfoAndCardSeq  strTrack2 length =" + strTrack2.length());
            // getPan returns null for a track with no usable separator, and that null replaces the
            // PAN stored by onConfirmCardInfo.
            pan = getPan(strTrack2);
            transData.pan = pan;
            AppLog.d(TAG, " saveCardInfoAndCardSeq  pan =" + pan);
        }

        byte[] expDate = emv.getTlv(0x5F24);
        if (null != expDate && expDate.length > 0) {
            String temp = convert.bcdToStr(expDate);
            // Keeps the YYMM part of the YYMMDD expiry date, so "251231" becomes "2512".
            transData.expDate = temp.substring(0, 4);
            AppLog.d(TAG, " saveCardInfoAndCardSeq  expDate =" + temp);
        }

        byte[] cardSeq = emv.getTlv(0x5F34);
        if (null != cardSeq && cardSeq.length > 0) {
            String temp = convert.bcdToStr(cardSeq);
            // Keeps the two digits of the PAN sequence number, such as "01".
            transData.cardSerialNo = temp.substring(0, 2);
            AppLog.d(TAG, " saveCardInfoAndCardSeq  cardSeq =" + temp);

        }
    }

    private void saveTvrTsi() {
        // Reads from the SDK's EMV helper instead of the emv field passed in at construction.
        IEmv emv = TopUsdkManage.getInstance().getEmvHelper();
        String temp = "";
        try {
            byte[] valueTVR = emv.getTlv(0x95);
            if (null != valueTVR && valueTVR.length > 0) {
                temp = convert.bcdToStr(valueTVR);
                if (!TextUtils.isEmpty(temp)) {
                    transData.tvr = temp;
                }
                AppLog.emvd("EmvResultUtlis setTVR(): " + temp);

            }
            byte[] valueATC = emv.getTlv(0x9F36);
            if (null != valueATC && valueATC.length > 0) {
                temp = convert.bcdToStr(valueATC);
                if (!TextUtils.isEmpty(temp)) {
                    transData.atc = temp;
                }

                AppLog.emvd("EmvResultUtlis setATC(): " + temp);

            }
            byte[] valueTsi = emv.getTlv(0x9B);
            if (null != valueTsi && valueTsi.length > 0) {
                temp = convert.bcdToStr(valueTsi);
                if (!TextUtils.isEmpty(temp)) {
                    transData.tsi = temp;
                }

                AppLog.emvd("EmvResultUtlis setTsi(): " + temp);


            }
            // Tag 9F26 holds the application cryptogram, stored as tc.
            byte[] valueTc = emv.getTlv(0x9F26);
            if (null != valueTc && valueTc.length > 0) {
                temp = convert.bcdToStr(valueTc);
                if (!TextUtils.isEmpty(temp)) {
                    transData.tc = temp;
                }
                AppLog.emvd("EmvResultUtlis setTc(): " + temp);
            }
            byte[] valueAppname = emv.getTlv(0x9F12);
            if (null != valueAppname && valueAppname.length > 0) {
                temp = new String(valueAppname);
                if (!TextUtils.isEmpty(temp)) {
                    transData.emvAppName = temp;
                }

                AppLog.emvd("EmvResultUtlis setEmvAppName(): " + temp);

            }

            // Tag 84 replaces the AID that onReqFinalAidSelect stored from tag 4F.
            byte[] valueAid = emv.getTlv(0x84);
            if (null != valueAid && valueAid.length > 0) {
                temp = convert.bcdToStr(valueAid);
                if (!TextUtils.isEmpty(temp)) {
                    transData.aid = temp;
                }
                AppLog.emvd("EmvResultUtlis setAid(): " + temp);
            }

            byte[] valueHolderName = emv.getTlv(0x5F20);
            if (null != valueHolderName && valueHolderName.length > 0) {
                temp = new String(valueHolderName);
                if (!TextUtils.isEmpty(temp)) {
                    transData.cardHolderName = temp;
                }
                AppLog.emvd("EmvResultUtlis Card Holder Name(): " + temp);
            }


        } catch (Exception e) {
            e.printStackTrace();

        }

    }

    /**
     * Splits at '=' or, failing that, at 'D', and rejects positions outside 10 to 19.
     * "1234567890123456=2512" has the separator at 16 and yields "1234567890123456". "12345D2512"
     * has it at 5 and yields null.
     */
    public String getPan(String track) {
        if (track == null) {
            return null;
        }
        int separator = track.indexOf('=');
        if (separator < 0) {
            separator = track.indexOf('D');
            if (separator < 0) {
                return null;
            }
        }
        if (separator < 10 || separator > 19) {
            return null;
        }
        return track.substring(0, separator);

    }

    private void saveField55() {
        // The field 55 bytes come from EmvTags and are stored as a digit string. transData is left
        // unchanged when they are null or empty.
        byte[] f55 = EmvTags.getF55(emv);
        if (null != f55 && f55.length > 0) {
            String field55 = convert.bcdToStr(f55);
            transData.sendIccData = field55;
        }
    }


    @Override
    public void onCompleteTrans(int result) {
        AppLog.d(TAG, "onCompleteTrans = " + result);
        super.onCompleteTrans(result);
        // result is used as an ordinal into TransactionResult, so a value outside its range throws
        // ArrayIndexOutOfBoundsException after super has already run.
        emvUiBinding.onTransactionComplete(IBaseCardUiBinding.TransactionResult.values()[result], null);

    }

    public void setPinPadLayout(ArrayList<Button> buttonList) {
        Log.d(TAG, "setPinPadLayout");
        this.pinPadButtons = buttonList;
        // Wake onReqGetPinProc, which waits for the PIN pad layout.
        layoutCv.open();
    }

    /**
     * Together with getLowByte, splits a coordinate into two big-endian bytes, and bits above 16
     * are dropped. For example, 300 becomes 0x01 and 0x2C.
     */
    private byte getHighByte(int value) {
        return (byte) ((value >> 8) & 0xFF);
    }

    private byte getLowByte(int value) {
        return (byte) (value & 0xFF);
    }

    /**
     * Gives button i the tag i and the label randNum[i]. If randNum[3] is 7, for instance, button
     * 3 shows "7".
     */
    private void updateKeyBoard() {
        Log.d("Victor", "updateKeyBoard");
        for (int i = 0; i < 10; i++) {
            pinPadButtons.get(i).setTag(i);
            pinPadButtons.get(i).setText(String.format("%s", randNum[i]));
        }
    }

    /**
     * Builds 8 bytes for each of 13 buttons, 104 in all: left, top, right and bottom, each as two
     * big-endian bytes in screen coordinates. A button at (100, 900) with size 200x150 gives 00 64
     * 03 84 01 2C 04 1A.
     */
    private byte[] getKeyLayout() {
        byte[] layouts = new byte[8 * 13];
        for (int i = 0; i < 13; i++) {
            int[] location = new int[2];
            pinPadButtons.get(i).getLocationOnScreen(location);
            Log.d("Victor", "location=" + location[0] + "," + location[1]);
            Log.d("Victor", "w,h=" + pinPadButtons.get(i).getWidth() + "," + pinPadButtons.get(i).getHeight());

            //left x, high byte first
            layouts[8 * i + 0] = getHighByte(location[0]);
            layouts[8 * i + 1] = getLowByte(location[0]);
            //top y, high byte first
            layouts[8 * i + 2] = getHighByte(location[1]);
            layouts[8 * i + 3] = getLowByte(location[1]);
            //right x, high byte first
            layouts[8 * i + 4] = getHighByte(location[0] + pinPadButtons.get(i).getWidth());
            layouts[8 * i + 5] = getLowByte(location[0] + pinPadButtons.get(i).getWidth());
            //bottom y, high byte first
            layouts[8 * i + 6] = getHighByte(location[1] + pinPadButtons.get(i).getHeight());
            layouts[8 * i + 7] = getLowByte(location[1] + pinPadButtons.get(i).getHeight());
        }
        return layouts;
    }

    /**
     * Stores the index before opening cv, so the woken onReqAppAidSelect returns the new value.
     */
    public void onAidSelected(int aid, boolean isSuccess) {
        Log.d(TAG, "onAidSelected = " + aid);
        if (null != cv) {
            this.selectedAid = aid;
            cv.open();
        }
    }

    public void onOnlineResults(OnlineResultData response, Boolean isSuccess) {
        Log.d(TAG, "onOnlineResults = " + response+ "Success  = " + isSuccess);
        if (null != cv) {
            // A failed result leaves onlineResp as it was. In that case onReqOnlineProc turns a
            // null response into ONLINE_ABORT.
            if (isSuccess)
                this.onlineResp = DataMapperKt.toEmvOnlineResp(response);
            cv.open();
        }
    }

    /**
     * Ends whichever wait is current without setting any flag. During the PIN layout wait the PIN
     * pad is therefore still started, so abortPinEntry is the way to cancel at that point.
     */
    public void onUserCancel() {
        if (null != cv) {
            cv.open();
        }
    }


}
