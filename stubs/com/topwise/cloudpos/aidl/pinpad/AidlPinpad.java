// Stand-in for the Topwise terminal SDK (com.topwise.*), which is served nowhere: only the members that posfactory calls.
package com.topwise.cloudpos.aidl.pinpad;

import android.os.Bundle;
import android.os.RemoteException;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The PIN pad. Keys are kept in their slots; a test or an example gives the PIN entries with
 * enter(), which getPin plays in turn: the key presses, then the ISO format 0 PIN block, encrypted
 * under the PIN key of the requested slot when one is loaded.
 */
public class AidlPinpad {
    /** An entry that presses the cancel key. */
    public static final String CANCEL = "CANCEL";
    /** An entry that lets the PIN entry time out. */
    public static final String TIMEOUT = "TIMEOUT";

    private final Map<Integer, byte[]> mainKeys = new HashMap<>();
    private final Map<Integer, byte[]> workKeys = new HashMap<>();
    private final ArrayDeque<String> entries = new ArrayDeque<>();
    private GetPinListener listener;
    private Bundle param;
    private int keyboardMode;

    public boolean loadMainkey(int index, byte[] key, byte[] checkValue) throws RemoteException {
        if (!matches(key, checkValue)) {
            return false;
        }
        mainKeys.put(index, key.clone());
        return true;
    }

    /**
     * The work key comes encrypted under the master key of its slot.
     */
    public boolean loadWorkKey(int keyType, int mainKeyIndex, int workKeyIndex, byte[] key, byte[] checkValue) throws RemoteException {
        byte[] mainKey = mainKeys.get(mainKeyIndex);
        if (mainKey == null) {
            return false;
        }
        byte[] clear = des(Cipher.DECRYPT_MODE, mainKey, key);
        if (!matches(clear, checkValue)) {
            return false;
        }
        workKeys.put(workKeyIndex, clear);
        return true;
    }

    public void setPinKeyboardMode(int mode) throws RemoteException {
        keyboardMode = mode;
    }

    /**
     * The digits 0 to 9 in a random order, one per on-screen button.
     */
    public byte[] getButtonNum() throws RemoteException {
        byte[] digits = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
        SecureRandom random = new SecureRandom();
        for (int i = digits.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            byte t = digits[i];
            digits[i] = digits[j];
            digits[j] = t;
        }
        return digits;
    }

    public void getPin(Bundle param, GetPinListener listener) throws RemoteException {
        synchronized (this) {
            this.param = param;
            this.listener = listener;
        }
        serve();
    }

    /**
     * Queues one PIN entry: the digits, "" for an empty confirmation (bypass), CANCEL or TIMEOUT.
     */
    public void enter(String entry) {
        synchronized (this) {
            entries.add(entry);
        }
        serve();
    }

    private void serve() {
        String entry;
        GetPinListener current;
        synchronized (this) {
            if (listener == null || entries.isEmpty()) {
                return;
            }
            entry = entries.poll();
            current = listener;
            listener = null;
        }
        try {
            if (CANCEL.equals(entry)) {
                current.onCancelKeyPress();
            } else if (TIMEOUT.equals(entry)) {
                current.onTimeout();
            } else {
                for (int i = 1; i <= entry.length(); i++) {
                    current.onInputKey(i, "*");
                }
                current.onConfirmInput(entry.isEmpty() ? new byte[0] : pinBlock(entry));
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private byte[] pinBlock(String pin) {
        String pan = param.getString("pan", "");
        String pinField = (String.format("0%X", pin.length()) + pin + "FFFFFFFFFFFFFF").substring(0, 16);
        String digits = "000000000000" + (pan.isEmpty() ? "" : pan.substring(0, pan.length() - 1));
        String panField = "0000" + digits.substring(digits.length() - 12);
        byte[] block = new byte[8];
        for (int i = 0; i < 8; i++) {
            block[i] = (byte) (Integer.parseInt(pinField.substring(2 * i, 2 * i + 2), 16)
                    ^ Integer.parseInt(panField.substring(2 * i, 2 * i + 2), 16));
        }
        byte[] pinKey = workKeys.get(param.getInt("key_index"));
        return pinKey == null ? block : des(Cipher.ENCRYPT_MODE, pinKey, block);
    }

    /**
     * The usual check value: the key's encryption of zeros, its first bytes. Null skips the check.
     */
    private static boolean matches(byte[] key, byte[] checkValue) {
        if (checkValue == null) {
            return true;
        }
        byte[] kcv = des(Cipher.ENCRYPT_MODE, key, new byte[8]);
        return checkValue.length <= 8 && Arrays.equals(Arrays.copyOf(kcv, checkValue.length), checkValue);
    }

    /**
     * Triple DES in ECB mode with a single, double or triple length key.
     */
    private static byte[] des(int mode, byte[] key, byte[] data) {
        byte[] full = new byte[24];
        for (int i = 0; i < 24; i++) {
            full[i] = key[i % key.length];
        }
        try {
            Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(full, "DESede"));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
