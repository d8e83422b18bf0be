// Stand-in for the Topwise terminal SDK (com.topwise.*), which is served nowhere: only the members that posfactory calls.
package com.topwise.manager.card.entity;

import com.topwise.cloudpos.struct.BytesUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A card that a test or an example presents to the reader: swiped (its tracks), or inserted or
 * tapped (its EMV data and the AIDs of its applications).
 */
public class CardData {
    public enum EReturnType {
        OK
    }

    public enum ECardType {
        MAG,
        IC,
        RF
    }

    private final ECardType cardType;
    private String track1;
    private String track2;
    private String track3;
    private String pan;
    private String expiryDate;
    private String serviceCode = "";
    private final Map<Integer, byte[]> tags = new HashMap<>();
    private List<String> aids;

    private CardData(ECardType cardType) {
        this.cardType = cardType;
    }

    /**
     * PAN, expiry (YYMM) and service code are read from track 2: PAN=YYMMSSS...
     */
    public static CardData swiped(String track1, String track2, String track3) {
        CardData card = new CardData(ECardType.MAG);
        card.track1 = track1;
        card.track2 = track2;
        card.track3 = track3;
        int separator = track2.indexOf('=');
        card.pan = track2.substring(0, separator);
        card.expiryDate = track2.substring(separator + 1, Math.min(track2.length(), separator + 5));
        card.serviceCode = track2.substring(Math.min(track2.length(), separator + 5), Math.min(track2.length(), separator + 8));
        return card;
    }

    /**
     * @param tags the card's data objects, tag to hex value
     */
    public static CardData chip(boolean contactless, Map<Integer, String> tags, String... aids) {
        CardData card = new CardData(contactless ? ECardType.RF : ECardType.IC);
        for (Map.Entry<Integer, String> tag : tags.entrySet()) {
            card.tags.put(tag.getKey(), BytesUtil.hexString2Bytes(tag.getValue()));
        }
        card.aids = Arrays.asList(aids);
        return card;
    }

    public EReturnType geteReturnType() {
        return EReturnType.OK;
    }

    public ECardType getCardType() {
        return cardType;
    }

    public String getTrack1() {
        return track1;
    }

    public String getTrack2() {
        return track2;
    }

    public String getTrack3() {
        return track3;
    }

    public String getPan() {
        return pan;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public String getServiceCode() {
        return serviceCode;
    }

    public Map<Integer, byte[]> getTags() {
        return tags;
    }

    public List<String> getAids() {
        return aids;
    }
}
