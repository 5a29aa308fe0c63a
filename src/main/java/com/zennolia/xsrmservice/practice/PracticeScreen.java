/*
 * A score-play screen in SVG mode. When a piece loads, it first chooses the background
 * accompaniment entry and applies its tempo changes, then lets the base class handle the piece.
 * Its other overrides return fixed mode names and drawable ids, or read the chosen entry.
 */
package com.zennolia.xsrmservice.practice;

import android.app.Activity;

import com.zennolia.xsrmservice.R;
import com.zennolia.xsrmservice.XSServiceEnums;
import com.zennolia.xsrmservice.json.BZ;
import com.zennolia.xsrmservice.route.PieceData;

public class PracticeScreen
        extends ScorePlayView
{
    public PracticeScreen(Activity parentRef)
    {
        super(parentRef);
    }


    @Override
    public void onPieceLoaded(PieceData pieceData)
    {
        // Runs before super so that lessonItems and bgIndex are ready when the base handling runs.
        loadLessonNotes(pieceData);
        super.onPieceLoaded(pieceData);
    }

    protected void loadLessonNotes(PieceData pieceData)
    {
        lessonItems = pieceData.accompaniments;
        int count = lessonItems.size();
        for (int i=0; i< count; i++)
        {
            BZ bz = pieceData.accompaniments.get(i);
            // The first entry with an empty a and an s of "mp3" is chosen, and later matches are
            // ignored. If none matches, bgIndex keeps its previous value.
            if (bz.a.equals("") && bz.s.equals("mp3"))
            {
                bgIndex = i;
                break;
            }
        }
        if (bgIndex != -1)
        {
            BZ bz = lessonItems.get(bgIndex);
            // Only an entry with a non-null t_ch is applied. Such an entry makes isTempoChanged
            // true, which switches scoreView2 to non-uniform tempo.
            if(bz.t_ch != null)
            {
                pieceData.applyAccompaniment(bgIndex);
                scoreView2.setUseNonUniformTempo(isTempoChanged());
            }
        }
    }

    @Override
    protected XSServiceEnums.PracticeMode getPlayMode()
    {
        return XSServiceEnums.PracticeMode.SCORE_PLAY_SVG;
    }

    @Override
    protected String getPlayModeName()
    {
        return "ScorePlaySvg";
    }

    @Override
    protected int getBackgroundColorResId()
    {
        return R.drawable.xs_score_play_background;
    }

    @Override
    protected boolean getBuildBasicOnly()
    {
        return false;
    }

    @Override
    protected int getIndicatorColorResId()
    {
        return R.drawable.xs_indicator_bar;
    }

    @Override
    protected int getScoreBoarderColorResId()
    {
        return R.drawable.xs_score_play_score_border;
    }

    @Override
    protected String getSoundFileSuffix()
    {
        // A null entry falls back to "mp3".
        BZ bz = lessonItems.get(bgIndex);
        if (bz != null)
            return bz.s;
        return "mp3";
    }

    @Override
    protected String getSoundFileNameAppend()
    {
        // A null entry falls back to an empty append.
        BZ bz = lessonItems.get(bgIndex);
        if (bz != null)
            return bz.a;
        return "";
    }

    @Override
    protected boolean isTempoChanged()
    {
        BZ bz = lessonItems.get(bgIndex);
        // True only when the chosen entry exists and has a t_ch.
        return (bz != null) && (bz.t_ch != null);
    }

}
