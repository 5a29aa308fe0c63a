package com.zennolia.xsrmservice.practice;

import android.app.Activity;

import com.zennolia.xsrmservice.BeatEvent;
import com.zennolia.xsrmservice.BeatMark;
import com.zennolia.xsrmservice.XSRMService;
import com.zennolia.xsrmservice.route.NoteEvent;
import com.zennolia.xsrmservice.route.NoteGroup;
import com.zennolia.xsrmservice.route.NoteMark;
import com.zennolia.xsrmservice.route.NotePart;

import java.util.Timer;
import java.util.TimerTask;

/**
 * One animation frame: advances the note highlight, refreshes beat marks and scrolls the score.
 */
class ScrollAnimationTask extends TimerTask
{
  final ScrollPracticeView practiceView;

  ScrollAnimationTask(ScrollPracticeView paramScrollPracticeView)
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
          ScrollPracticeView localView = ScrollAnimationTask.this.practiceView;
          long l1 = System.currentTimeMillis();
          long l2 = localView.lastFrameTime;
          long l3;
          // The first frame assumes one frame interval has passed
          if (l2 == 0L)
          {
            localView.lastFrameTime = l1;
            // Integer division, so a frameRate of 30 gives 33 ms. frameRate must not be 0.
            l3 = 1000 / localView.frameRate;
          }
          else
          {
            localView.lastFrameTime = l1;
            l3 = l1 - l2;
          }
          double d1 = (localView.elapsedMillis += l3) / 1000.0D;
          // Skip past events and highlight the next one that has not been reached yet
          if (localView.eventIndex != localView.noteEvents.size())
          {
            do
            {
              NoteEvent localNoteEvent = localView.noteEvents.get(localView.eventIndex);
              // Event times are in seconds, compared with the elapsed time d1.
              if (!(d1 > localNoteEvent.time))
              {
                // Each event is highlighted only once.
                if (localView.eventIndex != localView.lastEventIndex)
                {
                  Integer localInteger = localView.groupIndexById.get(localNoteEvent.noteId);
                  // An unknown note id ends this frame's scan with lastEventIndex unchanged, so
                  // the same event is tried again next frame.
                  if (localInteger == null)
                    break;
                  NoteGroup localNoteGroup = localView.noteGroups.get(localInteger);
                  if (localNoteGroup.highlighted)
                  {
                    NotePart localNotePart1 = localView == null ? null : localNoteGroup.upperPart;
                    NoteMark localNoteMark1;
                    boolean bool1;
                    if ((localNotePart1 != null) && ((localNoteMark1 = localNotePart1.mark) != null))
                      bool1 = localNoteMark1.isActive();
                    else
                      bool1 = false;
                    NotePart localNotePart2 = localNoteGroup.lowerPart;
                    NoteMark localNoteMark2;
                    boolean bool2;
                    if ((localNotePart2 != null) && ((localNoteMark2 = localNotePart2.mark) != null))
                      bool2 = localNoteMark2.isActive();
                    else
                      bool2 = false;
                    // The staff is redrawn only when the group has an active upper or lower mark.
                    if (bool1 || bool2)
                      localView.staffViews.get(localNoteGroup.staffIndex).invalidate();
                  }
                  localView.highlightGroup(localNoteGroup);
                  localView.lastEventIndex = localView.eventIndex;
                }
                break;
              }
            }
            while (++localView.eventIndex != localView.noteEvents.size());
          }
          // Beat number from the clock. With 1500 ms elapsed and beatDuration 500, this gives 3.
          int i = (int)((XSRMService.getClockTime() - localView.startTime) / localView.beatDuration);
          if (localView.beatIndex < localView.beatEvents.size())
          {
            BeatEvent localBeatEvent = localView.beatEvents.get(localView.beatIndex);
            // At most one beat event is consumed per frame, and only once the beat has strictly
            // passed it.
            if (i > localBeatEvent.beat)
            {
              BeatMark localBeatMark1 = localBeatEvent.first;
              boolean bool3 = localBeatMark1 != null ? localBeatMark1.isActive() : false;
              BeatMark localBeatMark2 = localBeatEvent.second;
              boolean bool4 = localBeatMark2 != null ? localBeatMark2.isActive() : false;
              if (bool3 || bool4)
                localView.staffViews.get(localBeatEvent.staffIndex).invalidate();
              localView.beatIndex++;
            }
          }
          // With speed 0.1, 2000 ms elapsed and offset 50, x is 250.
          double d2 = localView.scrollSpeed * localView.elapsedMillis + localView.scrollOffset;
          // Only scroll forward; stop the timer once the end is reached
          if (!(d2 <= localView.lastScrollX))
          {
            if (d2 >= localView.maxScrollX)
            {
              Timer localTimer = localView.scrollTimer;
              // The null check keeps a later frame from cancelling the timer twice.
              if (localTimer != null)
              {
                localTimer.cancel();
                localView.scrollTimer = null;
              }
            }
            // The frame that reaches the end still scrolls to d2.
            localView.scrollView.scrollTo((int)d2, 0);
            localView.lastScrollX = d2;
          }
        }
      });
  }
}
