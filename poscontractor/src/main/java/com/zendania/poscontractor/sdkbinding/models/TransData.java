/*
 * A plain mutable holder: the card flow writes its public fields directly, and only random and
 * hasPin have setters.
 */
package com.zendania.poscontractor.sdkbinding.models;

/**
 * One card transaction's data, filled in as the card flow goes.
 */
public class TransData {
    /**
     * startSearchCard sets this from the card type the reader reports.
     */
    public EntryMode enterMode;
    /**
     * startSearchCard copies its allowFallback argument here.
     */
    public boolean isFallback;
    public int kernelType;
    public String aid;
    public String random;
    public String pan;
    public String track1;
    public String track2;
    public String track3;
    public String expDate;
    public String cardSerialNo;
    public String cardHolderName;
    public String emvAppName;
    public String tvr;
    public String tsi;
    public String atc;
    public String tc;
    public String sendIccData;
    public boolean hasPin;
    public String pinblock;

    public void setRandom(String random) {
        this.random = random;
    }

    public void setHasPin(boolean hasPin) {
        this.hasPin = hasPin;
    }
}
