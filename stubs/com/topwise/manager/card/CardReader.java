// Stand-in for the Topwise terminal SDK (com.topwise.*), which is served nowhere: only the members that posfactory calls.
package com.topwise.manager.card;

import com.topwise.manager.card.entity.CardData;

/**
 * The terminal's readers. present() puts a card to them; a chip card stays inserted and a tapped
 * card in the field until the next one, a swiped card is read once.
 */
public class CardReader {
    private CardData card;
    private int search;

    public interface SearchListener {
        void onCardFound(CardData card);
    }

    /**
     * Searches on a thread of its own until a card of a searched kind is present, and reports it
     * there; nothing is reported on timeout, stopSearch or a newer search.
     */
    public synchronized void searchCard(boolean mag, boolean icc, boolean rf, int timeoutSeconds, SearchListener listener) {
        int id = ++search;
        long end = System.currentTimeMillis() + timeoutSeconds * 1000L;
        new Thread(() -> {
            CardData found = await(id, mag, icc, rf, end);
            if (found != null) {
                listener.onCardFound(found);
            }
        }, "CardReader").start();
    }

    private synchronized CardData await(int id, boolean mag, boolean icc, boolean rf, long end) {
        try {
            while (id == search && !found(mag, icc, rf)) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                wait(left);
            }
        } catch (InterruptedException e) {
            return null;
        }
        if (id != search) {
            return null;
        }
        search++;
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
        search++;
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
