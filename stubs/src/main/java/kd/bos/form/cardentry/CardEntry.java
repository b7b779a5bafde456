/*
 * Stand-in for the host platform's API (not the platform): an entry shown as cards; the card selected is readable.
 */
package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {

    private int selectedCard = -1;

    public void selectCard(int row) {
        selectedCard = row;
    }

    public int getSelectedCard() {
        return selectedCard;
    }
}
