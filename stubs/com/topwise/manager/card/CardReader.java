// Stand-in for the Topwise terminal SDK (com.topwise.*), which is served nowhere: only the members that posfactory calls.
package com.topwise.manager.card;

import com.topwise.manager.card.entity.CardData;

/**
 * The terminal's readers. present() puts a card to them; a chip card stays inserted and a tapped
 * card in the field until the next one, a swiped card is read once.
 */
public class CardReader {
    private CardData card;
    private boolean searching;

    /**
     * Blocks until a card of a searched kind is present; null on timeout or stopSearch.
     */
    public synchronized CardData searchCard(boolean mag, boolean icc, boolean rf, int timeoutSeconds) {
        searching = true;
        long end = System.currentTimeMillis() + timeoutSeconds * 1000L;
        try {
            while (searching && !found(mag, icc, rf)) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                wait(left);
            }
        } catch (InterruptedException e) {
            return null;
        }
        if (!searching) {
            return null;
        }
        searching = false;
        CardData read = card;
        if (read.getCardType() == CardData.ECardType.MAG) {
            card = null;
        }
        return read;
    }

    private boolean found(boolean mag, boolean icc, boolean rf) {
        if (card == null) {
            return false;
        }
        switch (card.getCardType()) {
            case MAG:
                return mag;
            case IC:
                return icc;
            default:
                return rf;
        }
    }

    public synchronized void stopSearch() {
        searching = false;
        notifyAll();
    }

    public synchronized void present(CardData card) {
        this.card = card;
        notifyAll();
    }

    public synchronized CardData getCard() {
        return card;
    }

    public synchronized boolean isCardIn() {
        return card != null && card.getCardType() == CardData.ECardType.IC;
    }
}
