/*
 * A practice score view that turns the piece's phrase data into Summary ranges over the note list
 * and labels each range on the score. loadScoreImages appends one extra label view after the last
 * system. refreshLayoutState builds phraseRanges once, turning each phrase's sm, sb, em and eb
 * values into indices in allNotes through findRangeIndex. It collects the active notes in each
 * range and hands the ranges and notes to the delegate. Layout updates are turned off and range
 * selection is turned on.
 */
package com.zennolia.xsrmservice.practice;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zennolia.xsrmservice.chart.BoundingBox;
import com.zennolia.xsrmservice.json.PhraseRange;
import com.zennolia.xsrmservice.route.LinkState;
import com.zennolia.xsrmservice.route.Summary;

import java.util.ArrayList;
import java.util.List;

public class PhraseRangeView extends PracticeScoreView {
    /**
     * Starts with range selection off and the board not clickable.
     */
    public PhraseRangeView(Activity activity, RelativeLayout container, int viewWidth, int viewHeight, int bottomSpace) {
        super(activity, container, viewWidth, viewHeight, bottomSpace);
        this.isSelectRange = false;
        this.boardClickable = false;
    }

    @Override
    protected void loadScoreImages() {
        super.loadScoreImages();
        // The activity is held weakly; if it is gone, the extra label view is not added.
        Activity activity = activityRef.get();
        if (activity == null) return;
        // systemViews must not be empty. The label view takes the system number after the last one
        // and the same height as the last view.
        ScoreView2 lastView = systemViews.get(systemViews.size()-1);
        int system = lastView.getSystem()+1;
        PhraseLabelView labelView = new PhraseLabelView(activity, viewWidth, system, piece);
        labelView.setFillBackground(false);
        int labelViewHeight = lastView.getBackgroundHeight();
        RelativeLayout relativeLayout = new RelativeLayout(activity);
        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        int xMargin = ScoreView2.defaultWidth;
        relativeParams.leftMargin = xMargin;
        relativeParams.rightMargin = xMargin;
        int topMargin = ScoreView2.labelTopMargin;
        relativeParams.topMargin = topMargin;
        relativeParams.bottomMargin = topMargin;
        // The label is inset by labelTopMargin at top and bottom. For example, a height of 300
        // with margin 20 leaves a background of 260.
        labelView.setBackgroundHeight(labelViewHeight - topMargin - topMargin);
        relativeLayout.addView(labelView, relativeParams);
        pageContainer.addView(relativeLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, labelViewHeight));
        labelView.setParentLayout(relativeLayout);
    }

    /**
     * Returns count when index_base1 lies past the last endIndex, so callers can use it as an
     * exclusive end. Returns -1 when no state ends exactly at index_base1. Otherwise it returns
     * the last state whose weight is within a span of the matched state's weight. linkStates must
     * not be empty.
     */
    protected int findRangeIndex(List<LinkState> linkStates, int index_base1, int level_0th) {
        int count = linkStates.size();
        if (index_base1 > linkStates.get(count-1).endIndex) return count;
        // The span grows with level_0th. For beatDenominator 4, minInterval 1 and level_0th 2 it
        // is 4.0/4/1*2 = 2.0.
        double millis = 4.0/piece.beatDenominator/piece.minInterval*level_0th;
        double weight = 0.0;
        int tag1 = 0;
        int i;
        for (i=0; i<count; i++) {
            LinkState item = linkStates.get(i);
            if (item.endIndex == index_base1) {
                weight = item.weight;
                tag1 = 1;
                break;
            }
        }
        if (tag1 == 0) return -1;
        // advance past every state that still lies within the given span after the match
        for (; i<count; i++) {
            // The 0.0001 tolerance keeps states that sit exactly on the boundary. Example: a match
            // at weight 10 with span 2 keeps the following weights 11 and 12, then stops at 12.5,
            // so the result is the index of the state with weight 12.
            if (linkStates.get(i).weight - weight - millis > 0.0001) break;
        }
        return i - 1;
    }

    @Override
    protected void refreshLayoutState() {
        super.refreshLayoutState();
        scrollMargin = 10;
        // The ranges are built only once. Later refreshes keep the existing list and do not notify
        // the delegate again.
        if (this.phraseRanges == null) {
            // With no phrase data the delegate still receives an empty list.
            if (piece.phrases == null) {
                phraseRanges = new ArrayList<>();
            } else {
                // allNotes must not be empty; its first and last indices bound which phrases can
                // match.
                int firstIndex = allNotes.get(0).index;
                int lastIndex = allNotes.get(allNotes.size()-1).index;
                final List<PhraseRange> ranges = piece.phrases;
                phraseRanges = new ArrayList<>();
                for (int i=0, j=ranges.size(); i<j; i++) {
                    Summary summary = new Summary();
                    PhraseRange item = ranges.get(i);
                    // A phrase that lies wholly outside the notes' index range is logged and
                    // skipped.
                    if (item.sm > lastIndex || item.em < firstIndex) {
                        Log.e("XSRMService", "Phrases data mismatched in: "+bookId+"-"+pieceId);
                        continue;
                    }
                    summary.firstLevel = item.sm;
                    summary.lastLevel = item.sb;
                    summary.firstCode = item.em;
                    summary.lastCode = item.eb;
                    summary.fillCount = item.h;
                    // A phrase needs a positive h to be used. After that, fillCount is reused as a
                    // bitmask of sides.
                    if (summary.fillCount <= 0) continue;
                    List<LinkState> linkStates = allNotes;
                    // The start is looked up with sm and sb shifted down by one, with sb clamped
                    // at 0. The end uses eb, or, when eb-1 is negative, em unshifted with level 0.
                    int idx1 = findRangeIndex(linkStates, summary.firstLevel-1, summary.lastLevel-1 >= 0 ? summary.lastLevel-1 : 0);
                    int idx2 = summary.lastCode-1 >= 0
                            ? findRangeIndex(linkStates, summary.firstCode-1, summary.lastCode)
                            : findRangeIndex(linkStates, summary.firstCode, 0);
                    if (idx1 != -1 && idx2 != -1) {
                        summary.items = new ArrayList<>();
                        summary.fillCount = 0;
                        // The range is idx1 inclusive to idx2 exclusive. fillCount gains bit 1 or
                        // bit 2 for each side present among its states, so both sides give 3.
                        for (int k=idx1; k<idx2; k++){
                            LinkState linkState = linkStates.get(k);
                            linkState.active = false;
                            if (linkState.hasSide(1)) summary.fillCount |= 1;
                            if (linkState.hasSide(2)) summary.fillCount |= 2;
                            if (linkState.isActive()) summary.items.add(linkState);
                        }
                        // Only the first collected state is marked active again. Its startIndex
                        // becomes spanCount, which later picks the system view that shows the
                        // label.
                        if (summary.items.size() > 0) {
                            LinkState linkState = summary.items.get(0);
                            linkState.active = true;
                            summary.spanCount = linkState.startIndex;
                            linkState = summary.items.get(summary.items.size()-1);
                            int idx3 = linkState.startIndex;
                        }
                    }
                    if (summary.items.size() > 0) phraseRanges.add(summary);
                }
                if (needsLabel) {
                    // Labels are numbered by position in phraseRanges. chineseNumerals has 20
                    // entries, so numbering covers at most 20 ranges.
                    for (int i=0, cnt=phraseRanges.size(); i<cnt; i++) {
                        Summary summary = phraseRanges.get(i);
                        ScoreView2 scoreView = systemViews.get(summary.spanCount);
                        LinkState linkState = summary.items.get(0);
                        BoundingBox boundingBox = new BoundingBox();
                        // The box is reset, then widened by whichever of the first state's primary
                        // and secondary are present; its left edge places the label.
                        boundingBox.reset();
                        if (linkState.primary != null) linkState.primary.expandBounds(boundingBox);
                        if (linkState.secondary != null) linkState.secondary.expandBounds(boundingBox);
                        String label = " 第" + chineseNumerals[i] + "乐句 ";
                        scoreView.addPhraseLabel(boundingBox.left, label);
                    }
                }
            }
            if (delegate != null) {
                delegate.onNotesReady(phraseRanges, allNotes);
            }
        }
    }

    protected boolean isFreeLayout() {
        return false;
    }

    @Override
    protected boolean shouldUpdateLayout() {
        return false;
    }

    @Override
    protected boolean isRangeSelectable() {
        return true;
    }

    @Override
    protected ScoreView2 createScoreView(Context context, int system) {
        // Every system is drawn with a PhraseLabelView, so each system view can carry phrase
        // labels.
        return new PhraseLabelView(context, viewWidth, system, piece);
    }

    /**
     * Entry i is the numeral for i+1, running from 1 to 20.
     */
    public static final String[] chineseNumerals = {"一","二","三","四","五","六","七","八","九","十","十一","十二","十三","十四","十五","十六","十七","十八","十九","二十"};

    /**
     * Stays null until the first refreshLayoutState builds it.
     */
    List<Summary> phraseRanges;
    boolean isSelectRange;
    boolean showingReport;

    @Override
    public void setIsSelectRange(boolean selectRange) {
        isSelectRange = selectRange;
    }

    @Override
    public void setShowingReport(boolean value){
        showingReport = value;
    }
}
