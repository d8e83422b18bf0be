// Stand-in for the Topwise terminal SDK (com.topwise.*), which is served nowhere: only the members that posfactory calls.
package com.topwise.manager;

import android.content.Context;

import com.topwise.cloudpos.aidl.led.AidlLed;
import com.topwise.cloudpos.aidl.pinpad.AidlPinpad;
import com.topwise.cloudpos.aidl.printer.AidlPrinter;
import com.topwise.cloudpos.aidl.system.AidlSystem;
import com.topwise.manager.card.CardReader;
import com.topwise.manager.emv.api.IEmv;
import com.topwise.manager.emv.impl.EmvKernel;

/**
 * The terminal's service. Each connection made by init hands out new devices, which keep their
 * state for a test or an example to read; before that they are null.
 */
public class TopUsdkManage {
    private static final TopUsdkManage INSTANCE = new TopUsdkManage();

    /**
     * Set by a test's own call: the service then refuses the connection.
     */
    public static boolean refuseConnection;

    private boolean connected;
    private AidlLed led;
    private AidlPinpad pinpad;
    private AidlPrinter printer;
    private AidlSystem system;
    private CardReader cardReader;
    private IEmv emv;

    public static TopUsdkManage getInstance() {
        return INSTANCE;
    }

    public void init(Context context, InitListener listener) {
        connected = !refuseConnection;
        if (connected) {
            led = new AidlLed();
            pinpad = new AidlPinpad();
            printer = new AidlPrinter();
            system = new AidlSystem();
            cardReader = new CardReader();
            emv = new EmvKernel(cardReader);
        }
        listener.OnConnection(connected);
    }

    public String getVersion() {
        return connected ? "1.0.0" : null;
    }

    public AidlLed getLed() {
        return led;
    }

    public AidlPinpad getPinpad(int index) {
        return pinpad;
    }

    public AidlPrinter getPrinter() {
        return printer;
    }

    public AidlSystem getSystem() {
        return system;
    }

    public CardReader getCardReader() {
        return cardReader;
    }

    public IEmv getEmvHelper() {
        return emv;
    }

    public interface InitListener {
        void OnConnection(boolean ret);
    }
}
