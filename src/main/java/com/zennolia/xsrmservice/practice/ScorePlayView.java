/*
 * Sets up the practice panel for score play: the lesson file types to fetch, the score play
 * resources, the mode identity, and the choice of accompaniment track when a piece loads.
 * onPieceLoaded stores the piece's accompaniment list and picks an entry. The sound file name,
 * suffix and tempo-change getters then read that entry through bgIndex. Every score view it
 * creates gets the one WeakCallbackHandler built from this panel.
 */
package com.zennolia.xsrmservice.practice;

import android.app.Activity;
import android.widget.RelativeLayout;

import com.zennolia.xsrmservice.R;
import com.zennolia.xsrmservice.XSServiceEnums;
import com.zennolia.xsrmservice.json.BZ;
import com.zennolia.xsrmservice.route.PieceData;
import com.zennolia.xsrmservice.route.ViewUtils;

// score play mode of the practice panel, played with a background sound track
public class ScorePlayView extends PracticePanel {
    // given to every score view this panel creates
    protected WeakCallbackHandler drawingHandler;

    public ScorePlayView(Activity activity) {
        super(activity);
        // The inherited file type list is replaced with raw json followed by the abbreviated mp3,
        // svg and syn extensions.
        this.lessonFileNames.clear();
        this.lessonFileNames.add("json");
        this.lessonFileNames.add(ViewUtils.abbreviateExtension("mp3"));
        this.lessonFileNames.add(ViewUtils.abbreviateExtension("svg"));
        this.lessonFileNames.add(ViewUtils.abbreviateExtension("syn"));
        this.drawingHandler = new WeakCallbackHandler(this);
    }

    @Override
    protected ScoreView createScoreView(Activity activity, RelativeLayout layout, int bookId, int pieceId, int orientation) {
        // The static default width shared by all ScoreView2 instances is set before the view is
        // built, to a tenth of the layout width: 1200 px gives 120.
        ScoreView2.defaultWidth = (int) (this.layoutMetrics.width / 10.0D);
        PracticeScoreView scoreView = new PracticeScoreView(activity, layout, bookId, pieceId, orientation);
        scoreView.setDrawingHandler(this.drawingHandler);
        return scoreView;
    }

    @Override
    protected void refreshHandMode() {
        repaintControls();
        this.scoreView2.invalidateAllSystems();
    }

    @Override
    protected int getBackgroundColorResId() {
        return R.drawable.xs_score_play_background;
    }

    @Override
    protected int getIndicatorColorResId() {
        return R.drawable.xs_indicator_bar;
    }

    @Override
    protected int getScoreBoarderColorResId() {
        return R.drawable.xs_score_play_score_border;
    }

    @Override
    protected XSServiceEnums.PracticeMode getPlayMode() {
        return XSServiceEnums.PracticeMode.SCORE_PLAY;
    }

    @Override
    protected boolean getBuildBasicOnly() {
        return false;
    }

    @Override
    protected String getSoundFileNameAppend() {
        // A null entry at the chosen index yields an empty append string.
        BZ bar = lessonItems.get(bgIndex);
        if (bar != null) {
            return bar.a;
        }
        return "";
    }

    @Override
    protected String getPlayModeName() {
        return "ScorePlay";
    }

    @Override
    protected String getSoundFileSuffix() {
        BZ bar = lessonItems.get(bgIndex);
        if (bar != null) {
            return bar.s;
        }
        // A null entry falls back to the mp3 suffix.
        return "mp3";
    }

    @Override
    protected boolean isTempoChanged() {
        BZ bar = lessonItems.get(bgIndex);
        // A non-null t_ch on the chosen entry marks it as tempo-changing.
        return bar != null && bar.t_ch != null;
    }

    @Override
    public void onPieceLoaded(PieceData score) {
        // find the plain mp3 accompaniment track
        lessonItems = score.accompaniments;
        int len = lessonItems.size();
        // The first entry with an empty append string and an mp3 suffix wins; if none matches,
        // bgIndex keeps its previous value.
        for (int i = 0; i < len; i++) {
            BZ playItem = score.accompaniments.get(i);
            if (playItem.a.equals("") && playItem.s.equals("mp3")) {
                bgIndex = i;
                break;
            }
        }
        // The track is applied to the piece only when it was found and carries tempo change data;
        // the score view then switches to non-uniform tempo.
        if (bgIndex != -1 && lessonItems.get(bgIndex).t_ch != null) {
            score.applyAccompaniment(bgIndex);
            scoreView2.setUseNonUniformTempo(isTempoChanged());
        }

        // Called last, after the track choice and any applied accompaniment are in place.
        super.onPieceLoaded(score);
    }
}
