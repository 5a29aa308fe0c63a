/*
 * Runs a note-learning practice in mode NOTE_LEARNING_AI on top of PracticeScreen3, mostly by
 * overriding base hooks. The standardMode flag, switched through a mode popup, decides whether
 * isSilentFrame uses the base check or matchRecogResults. When a phrase ends, showNextPhraseDialog
 * plays a sound and opens CompleteOnePopup, whose result either replays the current phrase or
 * moves on. When the whole piece ends, showFinishDialog opens CompleteAllPopup, whose result
 * either replays or finishes the activity. selectPhrase2 keeps the sounds, the title and the
 * hand-mode selector in step with the chosen record index.
 */
package com.zennolia.xsrmservice.practice;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;

import com.zennolia.xsrmservice.DetectionConfig;
import com.zennolia.xsrmservice.R;
import com.zennolia.xsrmservice.SessionData;
import com.zennolia.xsrmservice.Config;
import com.zennolia.xsrmservice.XSRMService;
import com.zennolia.xsrmservice.XSServiceEnums;
import razerdp.basepopup.BasePopupWindow;
import com.zennolia.xsrmservice.holy.popupdialog.CompleteAllPopup;
import com.zennolia.xsrmservice.holy.popupdialog.CompleteOnePopup;
import com.zennolia.xsrmservice.holy.popupdialog.NoteAIViewStandOrDiffPopup;
import com.zennolia.xsrmservice.holy.popupdialog.SelectHandModePopup;
import com.zennolia.xsrmservice.route.Record;
import com.zennolia.xsrmservice.animation.ViewAnimations;
import com.zennolia.xsrmservice.widget.model.HandModeItem;

import java.util.List;
import java.util.Map;

public class NoteLearningAiPractice extends PracticeScreen3 {

	/**
	 * true keeps the base silent-frame check and false switches isSilentFrame to
	 * matchRecogResults; the mode popup sets it and also opens with it preselected.
	 */
	protected boolean standardMode = true;
	/**
	 * Kept so that onResume can close a finish popup that is still open.
	 */
	CompleteAllPopup completeAllPopup;
	
	@Override
	protected void onPracticeStart() {
		// With no resultDelegate, starting practice plays nothing.
		if (resultDelegate != null) {
			resultDelegate.playVideo(0);
		}
	}
	@Override
	protected XSServiceEnums.PracticeMode getPlayMode() {
		return XSServiceEnums.PracticeMode.NOTE_LEARNING_AI;
	}

	@Override
	protected String getPlayModeName() {
		return "NoteLearningAI";
	}

	public NoteLearningAiPractice(Activity p) {
		super(p);

		baseModeEnabled = false;
		recordingEnabled = true;
		fadeOutFlag = true;
		progressVisible = true;
		completionEnabled = true;
		failedDialogBackground = R.drawable.while_yj_15;
	}

	@Override
	protected void confirmExit() {
		// Demo playback is toggled off first so that it does not go on playing behind the exit
		// question.
		if (this.player.isPlaying()) this.toggleDemoPlayback();

		formatPracticeTime(-1, false);
		// Cancel only closes the dialog; confirm closes it and then exits the practice.
		showQueryDialog("是否确认退出练习？", true,
				"取消", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dismissQueryDialog();
					}
				},
				"确定", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dismissQueryDialog();
						exitPractice();
					}
				});
	}

	@Override
	protected void showModeChooser() {
		Activity p = getParentRef();
		// Without a live parent activity, neither the popup nor the guide is built.
		if (p == null) return;

		// 初始化选择器
		final int ICON_STANDARD = 1;
		final int ICON_CHALLENGE = 2;
		// These mode codes are shared with the popup: ICON_STANDARD (1) selects standard mode, and
		// any other code, such as ICON_CHALLENGE (2), selects strict mode.
		NoteAIViewStandOrDiffPopup modePopup = new NoteAIViewStandOrDiffPopup(
				p,
				new NoteAIViewStandOrDiffPopup.ModeChangeListener()
                {
                    @Override
                    public void onModeChanged(int mode) {
                    	standardMode = (mode == ICON_STANDARD);

                    	String description = standardMode ? "标准模式" : "严格模式";
                    	showModeTip(description, 1000, 0);
                        modeImage.setImageResource(standardMode ? R.mipmap.lx_icon_biaozhun_sel : R.mipmap.lx_icon_yange);
                        modeText.setText(description);
                    }
                });
		modePopup.setPopupGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		
		// The guide highlights anchorView while the popup is open, and the popup's dismiss
		// listener closes it.
		final com.zennolia.xsrmservice.holy.guide.HandGuide guide = new com.zennolia.xsrmservice.holy.guide.HandGuideBuilder()
				.setTargetView(anchorView)
				.setAlpha(150)
				.setCornerRadius(180)
				.setPadding(20)
				.create();
		if(getParentRef() != null){
			guide.show(getParentRef());
		}
		// The popup opens with the current mode preselected, e.g. code 2 when standardMode is
		// false.
		modePopup.updateModeImages(standardMode ? ICON_STANDARD : ICON_CHALLENGE);
		modePopup.setOnDismissListener(new BasePopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				guide.dismiss();
			}
		});
		modePopup.showPopupWindow(anchorView);
	}

	@Override
	public void onResume() {
		super.onResume();

		if (completeAllPopup != null)
			completeAllPopup.dismiss();
	}
	
	@Override
	protected boolean isSilentFrame(SessionData m0, SessionData m1) {
		// In standard mode the base check decides; in strict mode the two frames are compared with
		// matchRecogResults.
		return standardMode ? super.isSilentFrame(m0, m1): matchRecogResults(m0, m1);
	}

	@Override
	protected boolean isHandModeEnabled() {
		return true;
	}

    /**
     * Code 0 reselects the current phrase and calls setPlayStatus(3) after 4 seconds. Any other code
     * passes startIndex + 1 to selectPhrase but startIndex to selectPhrase2.
     */
    protected void showCompleteOnePopup(String msgBack) {
        Activity p = getParentRef();
        CompleteOnePopup afterPopup = new CompleteOnePopup(p,msgBack, new CompleteOnePopup.CompleteOneListener() {

            @Override
            public void onResult(int code) {


                if (code == 0) {
                    selectPhrase(startIndex);
                    selectPhrase2(startIndex);

                    postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                	 setPlayStatus(3);
                                }
                            },
                            4000
                    );


                } else {
                    selectPhrase(startIndex + 1);
                    selectPhrase2(startIndex);
                }

            }
        });
        afterPopup.setPopupGravity(Gravity.CENTER);
        // Outside taps leave this popup open.
        afterPopup.setOutSideDismiss(false);
        afterPopup.showPopupWindow();
    }


	@Override
	protected void showFinishDialog() {

		// Play status 2 is set before anything else, even when there is no activity and the method
		// returns early.
		setPlayStatus(2);
        Activity activity = getParentRef();
        // finalActivity is the reference the listener below uses to finish the activity.
        Activity finalActivity = getParentRef();
		if (activity == null || finalActivity == null)
			return;
		formatPracticeTime(1, true);
		final String msgBack = "慢弹识谱已完成";

        // This sound plays regardless of Config.soundEffectsEnabled, unlike the
        // single-phrase sound.
        soundPool.play(soundCodes.get("one_complete_all"), 1.0f, 1.0f, 0, 0, 1.0f);

        // Code 0 replays from startIndex and sets play status 3 after 4000 ms, as
        // showCompleteOnePopup does; any other code finishes the activity.
        completeAllPopup = new CompleteAllPopup(activity, msgBack, "去分句提升", new CompleteAllPopup.CompleteAllListener() {
            @Override
            public void onResult(int code) {

                if (code == 0) {
                    selectPhrase(startIndex);
                    selectPhrase2(startIndex);

                    postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    setPlayStatus(3);
                                }
                            },
                            4000
                    );
                } else {

                    finalActivity.finish();

                }

            }
        });
        completeAllPopup.setPopupGravity(Gravity.CENTER);
        completeAllPopup.showPopupWindow();

	}

	/**
	 * Points the audio and the hand-mode selector at the record whose kind equals index. Returns
	 * how many phraseGroups entries, in iteration order, come before the first one holding such a
	 * record. E.g. with groups A, B and C and the record in C, it returns 2; if no group holds it,
	 * the result is the group count.
	 */
	protected int selectPhrase2(int index) {

        boolean unfinish = false;
        int total_unfinish = 0;
        // counts the groups before the first one that contains the phrase
        for (Map.Entry<String, List<Record>> entry : phraseGroups.entrySet()) {

            List<Record> valueList = entry.getValue();
            for (int i = 0; i < valueList.size(); i++) {
                if (valueList.get(i) != null && index == valueList.get(i).kind) {
                    unfinish = true;
                    break;
                }
            }

            // unfinish is never reset, so once a group matches, no later group is counted.
            if (!unfinish) {
                total_unfinish++;
            }

        }

		// index must be a valid position in records, because its label drives every choice below.
		String entryName = records.get(index).label;

		// Labels are tested for 右手, 左手 and 双手 in that order; a label containing none of them
		// leaves handModeSoundId at its previous value.
		if (entryName.contains("右手")) {
			handModeSoundId = modeCodes.get("right_mode");

		} else if (entryName.contains("左手")) {
		    handModeSoundId = modeCodes.get("left_mode");
		} else if (entryName.contains("双手")) {
		    handModeSoundId = modeCodes.get("both_mode");
		}

		this.modeSoundId = handModeSoundId;

		// A label containing 整曲 uses the next_all_yj sound and sets modeSoundId to -1. Any other
		// label takes the sound at position total_unfinish in soundIds, e.g. the third sound when
		// two groups come before it.
		if (entryName.contains("整曲")) {
            currentSoundId = soundCodes.get("next_all_yj");
            this.modeSoundId = -1;
        } else {
            currentSoundId = soundIds.get(total_unfinish);
        }

		// phraseTitle later forms the completion message in showNextPhraseDialog.
		phraseTitle = entryName;

		showHandModeTip(entryName, 2);
		// 通知选择器,更新UI
		int selPos = 0;
		// All selection flags are cleared first, so that only one item ends up marked by the loop
		// below.
		for (int i = 0; i < phraseItems.size(); i++) {
			phraseItems.get(i).rightSelected = false;
			phraseItems.get(i).leftSelected = false;
			phraseItems.get(i).bothSelected = false;
		}
		// Only the first item whose right, left or both record has kind index is marked, and
		// within each item the three are checked in that order.
		for (int k = 0; k < phraseItems.size(); k++) {
			if (phraseItems.get(k).rightRecord != null && phraseItems.get(k).rightRecord.kind == index) {
				selPos = k;
				phraseItems.get(k).rightSelected = true;
				break;
			} else if (phraseItems.get(k).leftRecord != null && phraseItems.get(k).leftRecord.kind == index) {
				selPos = k;
				phraseItems.get(k).leftSelected = true;
				break;
			} else if (phraseItems.get(k).bothRecord != null && phraseItems.get(k).bothRecord.kind == index) {
				selPos = k;
				phraseItems.get(k).bothSelected = true;
				break;
			}
		}


		List<HandModeItem> phraseNoteList = this.phraseItems;
		// Only the item at selPos is expanded; if no item matched, selPos stays 0 and the first
		// item expands.
		for (int l = 0; l < phraseNoteList.size(); l++) {
			HandModeItem item = phraseNoteList.get(l);
			if (selPos == l) {
				item.expanded = true;
			} else {
				item.expanded = false;
			}
		}

		// The selector popup is refreshed only if it has already been created.
		SelectHandModePopup p = popupHolder.handModePopup;
		if (p != null)
			p.refreshAdapter();

		return total_unfinish;
	}

	@Override
	protected void showNextPhraseDialog() {

		setPlayStatus(2);
		String titleName = this.phraseTitle;
		formatPracticeTime(1, true);
		// The message is phraseTitle followed by 已完成, so it names the phrase most recently chosen
		// by selectPhrase2.
		final String msgBack = titleName + "已完成";
        if (Config.soundEffectsEnabled) {
            soundPool.play(soundCodes.get("one_complete_one"), 1.0f, 1.0f, 0, 0, 1.0f);
        }


		showCompleteOnePopup(msgBack);
	}

	@Override
	protected void togglePhraseSelector() {
		super.togglePhraseSelector();
		// The panel slide uses offset keyboardHeight + 10, e.g. 410 for a height of 400. Its last
		// argument is 0 when keyboardShown is false after the base toggle, and 1 otherwise.
		if (!keyboardShown)
			ViewAnimations.slideWithOffset(panelLayout, 300, keyboardHeight + 10, 0);
		else
			ViewAnimations.slideWithOffset(panelLayout, 300, keyboardHeight + 10, 1);
	}

	@Override
	protected void resetService() {
		XSRMService.processEvent((DetectionConfig) null);
	}

	@Override
	protected double getPhraseSelectorWidth() {
		return 6.0;
	}
}
