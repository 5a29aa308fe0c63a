/*
 * Drives one animation frame of the solo practice screen each time the timer fires, doing the work
 * on the UI thread. Each frame adds the wall-clock time since the last frame to elapsedTime and
 * skips past note events already behind it. It highlights the first event not yet reached,
 * advances at most one beat column, and scrolls the score forward. Frame state such as
 * practiceIndex, lastPlayedIndex, countUp and cursorPos lives on the screen and carries over from
 * one frame to the next. The timer is cancelled once the scroll reaches maxOffsetScroll.
 */
package com.zennolia.xsrmservice.practice;

import android.app.Activity;

import com.zennolia.xsrmservice.LinkedSegment;
import com.zennolia.xsrmservice.TempoMatcher;
import com.zennolia.xsrmservice.XSRMService;
import com.zennolia.xsrmservice.route.LinearMap;
import com.zennolia.xsrmservice.route.LinkState;
import com.zennolia.xsrmservice.route.SignalGroup;
import com.zennolia.xsrmservice.route.Options;

import java.util.Timer;
import java.util.TimerTask;

class ScrollAnimationTask extends TimerTask
{
  final SoloPracticeScreen practiceView;

  ScrollAnimationTask(SoloPracticeScreen paramScrollPracticeView)
  {
    this.practiceView = paramScrollPracticeView;
  }

  @Override
  public void run()
  {
    Activity localActivity = this.practiceView.getParentRef();
    if (localActivity != null)
      localActivity.runOnUiThread(new Runnable()
      {
        @Override
        public void run()
        {
          SoloPracticeScreen localView = ScrollAnimationTask.this.practiceView;
          // The frame time is the wall-clock gap since the previous frame. At refreshRate 60 the
          // first frame counts 1000/60 = 16 ms, because the division is between integers.
          long l1 = System.currentTimeMillis();
          long l2 = localView.lastEventTime;
          long l3;
          // The first frame assumes one frame interval has passed
          if (l2 == 0L)
          {
            localView.lastEventTime = l1;
            l3 = 1000 / localView.refreshRate;
          }
          else
          {
            localView.lastEventTime = l1;
            l3 = l1 - l2;
          }
          // elapsedTime is kept in milliseconds, and d1 converts it to seconds, the unit it is
          // compared in against startPos.
          double d1 = (localView.elapsedTime += l3) / 1000.0D;
          // Skip past events and highlight the next one that has not been reached yet
          if (localView.practiceIndex != localView.noteIndices.size())
          {
            do
            {
              LinearMap localNoteEvent = localView.noteIndices.get(localView.practiceIndex);
              // Events whose startPos is already behind d1 are stepped over. The loop stops at the
              // first event not yet reached; when every event has passed, practiceIndex is left
              // equal to the list size.
              if (!(d1 > localNoteEvent.startPos))
              {
                // lastPlayedIndex makes the highlight run once for each event, not once for each
                // frame.
                if (localView.practiceIndex != localView.lastPlayedIndex)
                {
                  Integer localInteger = localView.noteIndexById.get(localNoteEvent.timestamp);
                  // A missing id breaks out without setting lastPlayedIndex, so the same lookup is
                  // tried again on the next frame.
                  if (localInteger == null)
                    break;
                  LinkState localNoteGroup = localView.noteList.get(localInteger);
                  if (localNoteGroup.enabled)
                  {
                    Options localNotePart1 = localView == null ? null : localNoteGroup.primary;
                    SignalGroup localNoteMark1;
                    boolean bool1;
                    if ((localNotePart1 != null) && ((localNoteMark1 = localNotePart1.detail) != null))
                      bool1 = localNoteMark1.propagateValues();
                    else
                      bool1 = false;
                    Options localNotePart2 = localNoteGroup.secondary;
                    SignalGroup localNoteMark2;
                    boolean bool2;
                    if ((localNotePart2 != null) && ((localNoteMark2 = localNotePart2.detail) != null))
                      bool2 = localNoteMark2.propagateValues();
                    else
                      bool2 = false;
                    // Both propagateValues calls have already run before this OR, so neither part
                    // is skipped. The score view at the group's index is redrawn if either part
                    // reports a change.
                    if (bool1 || bool2)
                      localView.scoreViews.get(localNoteGroup.index).invalidate();
                  }
                  localView.updateActiveIndices(localNoteGroup);
                  localView.lastPlayedIndex = localView.practiceIndex;
                }
                break;
              }
            }
            while (++localView.practiceIndex != localView.noteIndices.size());
          }
          // The beat count is the clock time since playbackTime divided by tickDuration. Only the
          // column at countUp is checked, so at most one column advances per frame.
          int i = (int)((XSRMService.getClockTime() - localView.playbackTime) / localView.tickDuration);
          if (localView.countUp < localView.columns.size())
          {
            LinkedSegment localBeatEvent = localView.columns.get(localView.countUp);
            if (i > localBeatEvent.depth)
            {
              TempoMatcher localBeatMark1 = localBeatEvent.before;
              boolean bool3 = localBeatMark1 != null ? localBeatMark1.highlightPending() : false;
              TempoMatcher localBeatMark2 = localBeatEvent.after;
              boolean bool4 = localBeatMark2 != null ? localBeatMark2.highlightPending() : false;
              if (bool3 || bool4)
                localView.scoreViews.get(localBeatEvent.index).invalidate();
              localView.countUp++;
            }
          }
          // The scroll offset in pixels grows linearly with elapsed milliseconds: with
          // pixelPerTick 0.2, 5000 ms and offsetScroll 100 it is 1100.
          double d2 = localView.pixelPerTick * localView.elapsedTime + localView.offsetScroll;
          // Only scroll forward; stop the timer once the end is reached
          if (!(d2 <= localView.cursorPos))
          {
            // Even after the timer is cancelled here, this frame still scrolls to d2.
            if (d2 >= localView.maxOffsetScroll)
            {
              Timer localTimer = localView.playbackTimer;
              if (localTimer != null)
              {
                localTimer.cancel();
                localView.playbackTimer = null;
              }
            }
            localView.scoreScroll.scrollTo((int)d2, 0);
            localView.cursorPos = d2;
          }
        }
      });
  }
}
