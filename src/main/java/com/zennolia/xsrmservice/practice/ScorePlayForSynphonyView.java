/*
 * Sets up a score-play panel that plays along with a symphonic accompaniment. When a piece loads,
 * it finds the accompaniment named for the symphonic track, stores its index in bgIndex and, if
 * that track has t_ch data, applies it and turns on non-uniform tempo. The sound-file getters then
 * read their name part and suffix from that track.
 */
package com.zennolia.xsrmservice.practice;

import android.app.Activity;

import com.zennolia.xsrmservice.R;
import com.zennolia.xsrmservice.XSServiceEnums;
import com.zennolia.xsrmservice.json.BZ;
import com.zennolia.xsrmservice.route.PieceData;

public class ScorePlayForSynphonyView extends PracticePanel
{
  public ScorePlayForSynphonyView(Activity paramActivity)
  {
    super(paramActivity);
  }

  protected double getStartDelay()
  {
    return 3.0D;
  }

  @Override
  protected int getBackgroundColorResId()
  {
    return R.drawable.xs_score_play_for_syn_background;
  }

  @Override
  protected int getIndicatorColorResId()
  {
    return R.drawable.xs_indicator_bar_for_syn;
  }

  @Override
  protected XSServiceEnums.PracticeMode getPlayMode()
  {
    return XSServiceEnums.PracticeMode.SCORE_PLAY_FOR_SYN;
  }

  @Override
  protected String getPlayModeName()
  {
    return "ScorePlayForSynphony";
  }

  @Override
  protected int getScoreBoarderColorResId()
  {
    return R.drawable.xs_score_play_for_syn_border;
  }

  @Override
  protected String getSoundFileNameAppend()
  {
    // Both sound-file getters read the track at bgIndex. When that entry is null, they fall back
    // to an empty append and the suffix "syn".
    BZ localBZ = this.lessonItems.get(this.bgIndex);
    if (localBZ != null)
      return localBZ.a;
    return "";
  }

  @Override
  protected String getSoundFileSuffix()
  {
    BZ localBZ = this.lessonItems.get(this.bgIndex);
    if (localBZ != null)
      return localBZ.s;
    return "syn";
  }

  protected boolean usesAccompaniment()
  {
    return true;
  }

  @Override
  public void onPieceLoaded(PieceData paramPieceData)
  {
    // The piece's accompaniment list becomes lessonItems, which both getters index with bgIndex.
    int i = (this.lessonItems = paramPieceData.accompaniments).size();
    // Pick the symphonic accompaniment track
    for (int j = 0; j < i; j++)
    {
      // The scan stops at the first track with the symphonic name, so that track wins over any
      // later one with the same name.
      if (paramPieceData.accompaniments.get(j).n.equals("交响伴奏"))
      {
        this.bgIndex = j;
        break;
      }
    }
    int k = this.bgIndex;
    // -1 means no track was chosen. The track is applied only when one was chosen and it has t_ch
    // data.
    if ((k != -1) && (this.lessonItems.get(k).t_ch != null))
    {
      paramPieceData.applyAccompaniment(this.bgIndex);
      this.scoreView2.setUseNonUniformTempo(true);
    }
    // The super call runs last, so the base class sees the accompaniment already applied.
    super.onPieceLoaded(paramPieceData);
  }
}
