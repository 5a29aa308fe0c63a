package com.zennolia.xsrmservice.practice;

import android.app.Activity;

import com.zennolia.xsrmservice.R;
import com.zennolia.xsrmservice.XSServiceEnums;
import com.zennolia.xsrmservice.json.BZ;
import com.zennolia.xsrmservice.route.PieceData;

// score play mode of the practice panel, played with a background sound track
public class ScorePlayView extends PracticePanel {

    public ScorePlayView(Activity activity) {
        super(activity);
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
        // This assumes bgIndex points at an existing accompaniment.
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
        return "mp3";
    }

    @Override
    protected boolean isTempoChanged() {
        BZ bar = lessonItems.get(bgIndex);
        // True only when the selected track carries tempo-change data.
        return bar != null && bar.t_ch != null;
    }

    @Override
    public void onPieceLoaded(PieceData score) {
        // find the plain mp3 accompaniment track
        lessonItems = score.accompaniments;
        int len = lessonItems.size();
        for (int i = 0; i < len; i++) {
            BZ playItem = score.accompaniments.get(i);
            // Picks the first accompaniment with an empty name append and an mp3 suffix. If none
            // matches, bgIndex keeps its previous value.
            if (playItem.a.equals("") && playItem.s.equals("mp3")) {
                bgIndex = i;
                break;
            }
        }
        // The accompaniment and non-uniform tempo are applied only when the chosen track has tempo
        // changes.
        if (bgIndex != -1 && lessonItems.get(bgIndex).t_ch != null) {
            score.applyAccompaniment(bgIndex);
            player.setUseNonUniformTempo(isTempoChanged());
        }

        // Runs after lessonItems and bgIndex are set, so the base class sees the chosen track.
        super.onPieceLoaded(score);
    }
}
