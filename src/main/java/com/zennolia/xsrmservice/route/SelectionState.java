/*
 * Tracks the current selection: either a single SequenceAligner together with its parent
 * PieceData, or a PieceData with a list of member aligners. Selecting an item clears the member
 * list, and selecting a group clears the item. Both calls remove the trimmed flag from the
 * previous members before replacing them.
 */
package com.zennolia.xsrmservice.route;

import com.zennolia.xsrmservice.SequenceAligner;

import java.util.List;

public class SelectionState {
    public SequenceAligner selectedItem = null;
    public PieceData selectedGroup = null;
    public List<SequenceAligner> groupMembers = null;

    /**
     * Also true after selectItem whenever the item's parent is non-null, since that parent becomes
     * the selected group.
     */
    public boolean hasSelection() {
        return this.selectedGroup != null;
    }

    /**
     * Returns false and changes nothing when the item is already selected. With updateFlags, the
     * reversed and trimmed flags move from the previous item to the new one.
     */
    public boolean selectItem(SequenceAligner sequenceAligner, boolean updateFlags) {
        if (sequenceAligner == this.selectedItem) {
            Track track = sequenceAligner.bestChain;
            return false;
        }
        if (this.groupMembers != null) {
            int size = this.groupMembers.size();
            for (int i = 0; i < size; i++) {
                this.groupMembers.get(i).setTrimmed(false);
            }
        }
        if (updateFlags) {
            sequenceAligner.setReversed(true);
            sequenceAligner.setTrimmed(true);
            if (this.selectedItem != null) {
                this.selectedItem.setReversed(false);
                this.selectedItem.setTrimmed(false);
            }
        }
        this.selectedItem = sequenceAligner;
        this.selectedGroup = sequenceAligner.parent;
        sequenceAligner.getVersion();
        this.groupMembers = null;
        Track track = sequenceAligner.bestChain;
        return true;
    }

    /**
     * Returns false for the group already selected. Each member of the new list is marked trimmed,
     * so the next selection call can unmark it; a null list leaves no members.
     */
    public boolean selectGroup(PieceData pieceData, List<SequenceAligner> list, boolean updateFlags) {
        if (pieceData == this.selectedGroup) {
            return false;
        }
        if (updateFlags && this.selectedItem != null) {
            this.selectedItem.setReversed(false);
            this.selectedItem.setTrimmed(false);
        }
        this.selectedItem = null;
        this.selectedGroup = pieceData;
        if (this.groupMembers != null) {
            int size = this.groupMembers.size();
            for (int i = 0; i < size; i++) {
                this.groupMembers.get(i).setTrimmed(false);
            }
        }
        this.groupMembers = list;
        if (list != null) {
            int newSize = list.size();
            for (int i = 0; i < newSize; i++) {
                this.groupMembers.get(i).setTrimmed(true);
            }
        }
        return true;
    }
}
