/*
 * Runs a piano practice screen: it turns phrase summaries into selectable records, starts and
 * stops recognition through XSRMService, and reacts to the finished-attempt callback by sorting
 * the returned beat events into error, omission and extra lists that drive the score highlighting.
 * In practice mode 0 the notes carrying those marks are grouped into short practice segments, and
 * in mode 1 the page steps through them, allowing a retry only on a segment's first attempt. XML
 * test-case files can restore a task, metronome and tempo settings, and a selected range before a
 * recorded attempt is replayed. An idle timer warns once and then offers a retry dialog when
 * nothing is played. classifyMarks must run before applyMarks or buildSegments, because both read
 * the three mark lists rather than their arguments, and buildSegments must run before assignMarks.
 */
package com.zennolia.xsrmservice.practice;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.Xml;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;
import android.widget.Toast;

import com.zennolia.xsrmservice.Config;
import com.zennolia.xsrmservice.DetectionConfig;
import com.zennolia.xsrmservice.R;
import com.zennolia.xsrmservice.XSPracticeTask;
import com.zennolia.xsrmservice.XSRMPracticeResult;
import com.zennolia.xsrmservice.XSRMService;
import com.zennolia.xsrmservice.chart.BoundingBox;
import com.zennolia.xsrmservice.chart.ChartConfig;
import com.zennolia.xsrmservice.chart.RenderConfig;
import com.zennolia.xsrmservice.b1.FileCleaner;
import razerdp.basepopup.BasePopupWindow;
import com.zennolia.xsrmservice.holy.popupdialog.ChangeTempoSelectorPopup;
import com.zennolia.xsrmservice.holy.popupdialog.ResultAnalysisPopup;
import com.zennolia.xsrmservice.holy.popupdialog.TipDialogPopup;
import com.zennolia.xsrmservice.holy.popupdialog.TipPopup;
import com.zennolia.xsrmservice.route.BeatEvent;
import com.zennolia.xsrmservice.route.Lap;
import com.zennolia.xsrmservice.route.LinkState;
import com.zennolia.xsrmservice.route.MeasureState;
import com.zennolia.xsrmservice.route.NoteCache;
import com.zennolia.xsrmservice.route.PieceData;
import com.zennolia.xsrmservice.route.Record;
import com.zennolia.xsrmservice.route.Session;
import com.zennolia.xsrmservice.route.Summary;
import com.zennolia.xsrmservice.route.ViewUtils;
import com.zennolia.xsrmservice.route.WindowGroups;
import com.zennolia.xsrmservice.animation.ViewAnimations;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PracticePage extends PracticeScreen2 {
	protected boolean isFinished = false;

	/**
	 * Marks of type 5 and 6, refilled by classifyMarks and read by applyMarks and buildSegments.
	 */
	protected List<BeatEvent> errorMarks = new ArrayList<BeatEvent>();

	/**
	 * Marks of type 7, plus type-4 marks whose duration is over 500.
	 */
	protected List<BeatEvent> omissionMarks = new ArrayList<BeatEvent>();

	/**
	 * Marks of type 3, plus type-4 marks whose duration is 500 or less.
	 */
	protected List<BeatEvent> extraMarks = new ArrayList<BeatEvent>();

	/**
	 * One WindowGroups per note.index that carries at least one mark; rebuilt by buildSegments and
	 * searched by markUnmatchedKeys for neighbouring indices.
	 */
	private SparseArray<WindowGroups> rangeByBeat = new SparseArray<>();

	/**
	 * Filled by markUnmatchedKeys with note.index spans of one or two adjacent indices;
	 * assignMarks then fills each Lap's strokes, points, boundaries and session.
	 */
	protected List<Lap> practiceSegments = new ArrayList<>();

	/**
	 * Position of the active Lap in practiceSegments during mode 1, set by onIndexChanged.
	 */
	private int segmentIndex = 0;

	/**
	 * Written by updateIndicator for the current phrase, segment or range; onPlayPauseClick
	 * divides it by the detection scale factor to get the seek position.
	 */
	protected double startTime;

	/**
	 * Created once by toggleTempoPopup and reused for later toggles.
	 */
	ChangeTempoSelectorPopup tempoPopup2;
	ResultAnalysisPopup resultPopup;	
	TextView tempoValueView;
	
	Timer idleTimer;
	/**
	 * SparseArray values in buildSegments act as set entries, so only key presence matters and
	 * this shared value is stored for every key.
	 */
	static final Integer ONE = new Integer(1);
	
	/**
	 * Counts idle periods that expired while listening; startIdleTimer plays a warning below
	 * maxIdleCount and shows the retry dialog on reaching it, so with 2 there is one warning and
	 * then the dialog.
	 */
	int idleCount = 0;
	int maxIdleCount = 2;	// times of idle

	/**
	 * Returns to the phrase at startIndex with no marks; onIndexChanged then stops recognition and
	 * puts the start button into its stop state. onTestCaseChosen calls this before loading the
	 * recorded attempt.
	 */
	protected void restartPractice() {
		setSubMode(0);
		((PracticeScoreView)scoreView).clearAllMarks();

		currentNotes = records.get(startIndex).entries;
		int index = startIndex;
		setCurrentPhrase(index);
		onIndexChanged(index);
	}

	/**
	 * The tempo colour argb(255, 255, 132, 77) equals the #FF844D fallback used in
	 * toggleTempoPopup.
	 */
	public PracticePage(Activity parent) {
		super(parent);
		skin = new ButtonStyle();
		// config tempo popup	
		skin.backgroundRes = R.drawable.xs_change_tempo_21janbg;
		skin.tintColor = Color.WHITE;
		skin.imageRes = R.mipmap.sdk_img_ts_h;
		skin.buttonStyle = new ViewMargins();
		skin.buttonStyle.normalRes = R.mipmap.sdk_btn_subtract_nor;
		skin.buttonStyle.selectedRes = R.mipmap.sdk_btn_subtract_sel;	
		skin.tempoBackgroundRes = R.drawable.xs_tempo_21janbg;
		skin.tempoColor = Color.argb(255, 255, 132, 77);
		skin.plusButtonStyle = new ViewMargins();
		skin.plusButtonStyle.normalRes = R.mipmap.sdk_btn_plus_nor;
		skin.plusButtonStyle.selectedRes = R.mipmap.sdk_btn_plus_sel;
	}

	/**
	 * Builds the tempo popup on first use and shows it on every call; when the parent activity is
	 * gone the popup is neither built nor shown.
	 */
	@Override
	protected void toggleTempoPopup()
	{
		if (tempoPopup2 == null) {
			Activity parent = getParentRef();
			if (parent == null) {
				return;
			}

			tempoPopup2 = new ChangeTempoSelectorPopup(parent);
			
			// Each setting falls back to the same resource or colour the constructor assigns, used
			// only when skin is null.
			int tempoIcon = skin != null ? skin.imageRes : R.mipmap.sdk_img_ts_h;
			// default background drawable id
			int bgDrawableId = skin != null ? skin.tempoBackgroundRes : R.drawable.xs_tempo_21janbg;
			// default text color
			int textColor = skin != null ? skin.tempoColor : Color.parseColor("#FF844D");
						
			tempoPopup2.setBgResource(tempoIcon);
			tempoPopup2.setSpeedStyle(parent.getDrawable(bgDrawableId), textColor);				
			tempoPopup2.setAddListeners(new ViewClickListener(this), new LongClickListener(this), new TouchListener(this));
			tempoPopup2.setSubListeners(new ViewClickListener2(this), new RepeatDecreaseLongClickListener(this), new PracticeTouchListener(this));
			// get the speed view
			tempoValueView = tempoPopup2.getSpeedView();
			tempoPopup2.setBackground(0);
			tempoValueView.setText(String.valueOf(tempoBpm));
			// The popup's speed view also becomes tempoText, and its add and subtract views become
			// plusButton and subtractButton, so later tempo changes made through those fields act
			// on the popup's own views.
			tempoPopup2.setPopupGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
			// set text view as tempo text view
			tempoText = tempoValueView;
			// set the slide buttons
			plusButton = tempoPopup2.getAddView();
			subtractButton = tempoPopup2.getSubView();
			// set button state of slide view
			setViewState(plusButton, skin.plusButtonStyle);
			setViewState(subtractButton, skin.buttonStyle);
			
			tempoPopup2.listener = new PracticeTempoListener(this);
			tempoPopup2.setOnDismissListener(new PopupDismissListener(this));
		}
		tempoPopup2.showPopupWindow();
	}

	/**
	 * Rebuilds records from scratch: one per summary, or a single whole-piece record in solo mode.
	 * Without summaries but with notes, it falls back to one record spanning all notes. The field
	 * phraseCount is set to the final record count, and false is returned with a toast when it is
	 * zero.
	 */
	@Override
	protected boolean prepareSegments() {
		records.clear();

		boolean success = true;
		int beatIndex = 0;
		if (!isSoloMode()) {
			int phraseCount = summaries.size();
			for (int i = 0; i < phraseCount; i++) {
				Summary p = summaries.get(i);
				Record item = new Record();
				// kind is the record's position, and startPos is the summary's fillCount, which
				// later becomes the hand mode when the record is selected.
				item.label = "第" + PhraseRangeView.chineseNumerals[i] + "乐句 ";
				item.kind = beatIndex ++;
				item.summary = p;
				item.startPos = p.fillCount;

				records.add(item);
			}
		}
		// isSoloMode returns false in this class, so this branch runs only when an override
		// returns true.
		if (isSoloMode()) {
			PieceData range = scoreView.getSoloPiece();
			Record all = new Record();
			all.label = "整曲";
			all.kind = beatIndex;
			all.summary = null;
			all.startPos = range.handMode;

			records.add(all);
		} else if (records.size() == 0 && notes.size() > 0) {
			// The fallback summary runs from the first note's index to the last's and copies the
			// note list, taking its hand mode from the solo piece.
			PieceData range = scoreView.getSoloPiece();
			LinkState first = notes.get(0);
			LinkState last = notes.get(notes.size() - 1);
			Summary p = new Summary();
			p.firstLevel = first.index;
			p.firstCode = last.index;
			p.fillCount = range.handMode;
			p.items = new ArrayList<LinkState>(notes);
			p.spanCount = first.startIndex;
			
			Record item = new Record();
			item.label = "第一乐句 ";
			item.kind = beatIndex;
			item.summary = p;
			item.startPos = range.handMode;
			records.add(item);
		}

		// The toast shows only when no record was built; success is then false.
		phraseCount = records.size();
		if (phraseCount == 0) {
			showToast("数据错误");
			success = phraseCount > 0;
		}

		return success;
	}

	/**
	 * Always false here, so prepareSegments builds one record per summary.
	 */
	public boolean isSoloMode()
	{
		return false;
	}

	/**
	 * In report mode 3, leaves the report and restores the pre-practice state; other modes go to
	 * the base handler.
	 */
	@Override
	protected void onBackButton(View v) {
		if (practiceMode == 3) {
			setPlayStatus(3);
			setHintShown(true);
			XSRMService.stopSession();
			updatePlayButton();
			resetPlayButton();
			
			PracticeScoreView host = (PracticeScoreView)scoreView;
			host.removeMarksFrom(2);		
			
			// Without tasks the phrase position restarts at 0; with tasks startIndex is kept.
			if (tasks == null || tasks.size() == 0) {
				startIndex = 0;
			}
			
			setCurrentPhrase(startIndex);
			XSRMService.processEvent(detectionConfig);
			
			Record target = null;
			// When a range end mark exists, the range selection (sub mode 2, selection mode 3)
			// comes back with record 1; otherwise selection is cleared and the record at
			// startIndex is used.
			if (host.hasEndMark()) {
				setSubMode(2);
				setSelectionMode(3);
				startIndex = 1;
				target = records.get(startIndex);
			} else {
				setSubMode(0);
				setSelectionMode(0);
				target = records.get(startIndex);
			}
			// The chosen record's startPos is written both to handMode and to ChartConfig.mode
			// before applyHandMode uses it.
			handMode = ChartConfig.mode = target.startPos;
			applyHandMode();
			host.setShowingReport(false);
			rangeStart = 0;
			scoreView.setCustomRanges(false, null, 0);
			updateIndicator(true);
		} else {
			super.onBackButton(v);
		}		
	}

	/**
	 * Shows segment index on its own: all note match state and marks are cleared, currentNotes
	 * becomes the segment's strokes, and the segment's stored marks are drawn again. The segment
	 * must have at least one stroke.
	 */
	protected void startSegment(int index) {
		setSubMode(1);

		PracticeScoreView host = (PracticeScoreView)scoreView;
		host.clearAllMarks();

		Lap segment = practiceSegments.get(index);

		// Every note of the piece, not only this segment's, is reset so that no highlight from
		// earlier attempts survives.
		int noteCount = notes.size();
		for (int j = 0; j < noteCount; j++) {
			LinkState note = notes.get(j);
			note.matches(false, 3);
			note.collect(null);
		}

		clearMarks();
		scoreView.onLoadingChanged(false);
		currentNotes = segment.strokes;
		LinkState first = currentNotes.get(0);
		LinkState last = currentNotes.get(currentNotes.size() - 1);
		int firstBeat = first.startIndex;
		int lastBeat = last.startIndex;
		// The visible area is bounded by the first stroke's startIndex and the last stroke's
		// startIndex + 1; the leading call is skipped when the segment starts at 0.
		if (firstBeat > 0) {
			scoreView.onPageVisibility(firstBeat, false);
		}
		scoreView.onSystemSelected(lastBeat + 1, false);
		markRange(first, last, currentNotes);

		// points and boundaries were saved together, so each mark's beat indexes the same list it
		// was recorded against, even though currentNotes is now only the strokes.
		classifyMarks(segment.points);
		applyMarks(segment.points, segment.boundaries, false);
		ArrayList<Session> marks = new ArrayList<Session>();
		marks.add(segment.session);
		host.setPracticeRanges(marks);

		resetSegmentView();
		scoreView.scrollToSystem(firstBeat, true);
		onIndexChanged(index);
	}

	/**
	 * Puts the start button into its stop state and drops notes recorded in the previous attempt;
	 * resetForItem does the same for phrases.
	 */
	protected void resetForSegment(Lap segment) {
		startButton.setText("结束弹奏");
		startButton.setBackgroundResource(stopButtonBackground);
		recordedNotes.clear();
	}

	protected void resetForItem(Record item) {
		startButton.setText("结束弹奏");
		startButton.setBackgroundResource(stopButtonBackground);
		recordedNotes.clear();
	}

	/**
	 * Draws range, error, extra and omission marks onto notes. Range bounds default to the whole
	 * list, and a type-2 end past the list is clamped; for example with 10 notes an end beat of 12
	 * becomes 9. Error, extra and omission marks come from the fields filled by classifyMarks, not
	 * from marks.
	 */
	protected void applyMarks(List<BeatEvent> marks, List<LinkState> notes, boolean asView) {
		// highlight the marks 		
		int start = 0;
		// Later type-1 or type-2 marks overwrite earlier ones, so the last of each kind wins.
		int end = notes.size() - 1;
		int markCount = marks.size();
		for (int i = 0; i < markCount; i++) {
			BeatEvent mark = marks.get(i);
			if (mark.type == 1) {
				start = mark.getBeat();
			} else if (mark.type == 2) {
				end = mark.getBeat();
				if (end >= notes.size()) {
					end = notes.size() - 1;
				}
			}
		}

		// When asView is true, every note from start to end inclusive is also flagged with
		// rangeMarkFlag for the current hand mode.
		markRange(notes.get(start), notes.get(end), notes);
		if (asView) {
			for (int i = start; i <= end; i++) {
				LinkState note = notes.get(i);
				note.matchesWithFlags(true, rangeMarkFlag, handMode);
				note.collect(null);
			}
		}

		// wrong notes 
		markCount = errorMarks.size();
		// Type 5 flags the whole note for the hand mode; type 6 flags only the linked beats and
		// positions carried by the mark.
		for (int i = 0; i < markCount; i++) {
			BeatEvent mark = errorMarks.get(i);
			LinkState note = notes.get(mark.getBeat());
			if (mark.type == 5) {				
				note.matchesWithFlags(true, primaryMarkFlag, handMode);
			} else {
				note.matchesSets(true, primaryMarkFlag, mark.linkedBeats, mark.linkedPositions);
			}
			note.collect(null);
		}

		// extra notes 
		markCount = extraMarks.size();
		// Type-4 extras and type-3 extras set rangeMarkFlag through different LinkState calls;
		// other types add nothing here.
		for (int i = 0; i < markCount; i++) {
			BeatEvent mark = extraMarks.get(i);
			if (mark.type == 4) {
				LinkState note = notes.get(mark.getBeat());
				note.containsNode(rangeMarkFlag, true, handMode);
			} else if (mark.type == 3) {
				LinkState note = notes.get(mark.getBeat());
				note.matchesFlags(rangeMarkFlag, true, handMode);
			}			
		}

		// missed notes
		PracticeScoreView host = (PracticeScoreView)scoreView;
		// Each omission becomes a separate MeasureState added to the score view; types other than
		// 4 and 7 are skipped.
		markCount = omissionMarks.size();
		for (int i = 0; i < markCount; i++) {
			BeatEvent mark = omissionMarks.get(i);
			int index = 0;
			MeasureState highlight = null;
			if (mark.type == 4) {
				index = mark.getBeat();				
				highlight = new MeasureState(5);	
				highlight.phase = 1;
				// A type-4 omission is drawn on the note before the mark's beat, built with 5; a
				// type-7 omission stays on its own note, built with 4.
				index--;
			} else if (mark.type == 7) {
				index = mark.getBeat();
				highlight = new MeasureState(4);	
				highlight.phase = 1;
			} else {
				continue;
			}
			
			highlight.beatCount = index;
			fillRangeMarks(highlight, notes);			
			host.addPracticeMark(highlight);			
		}	
	}

	/**
	 * Creates a new popup on each call; the field keeps the latest one so delayed callbacks can
	 * dismiss it.
	 */
	protected void showResultPopup()
	{
		resultPopup = new ResultAnalysisPopup(getParentRef());
		resultPopup.setPopupGravity(Gravity.CENTER);
		resultPopup.showPopupWindow();
	}

	@Override
	public void onPracticeResult(XSRMPracticeResult result) {
		// Only a nonzero error code opens the dialog; a zero result is handled through
		// onPracticeFinished.
		if (result.error != 0) {
			OnClickListener onNext = new OnClickListener() {
				@Override
				public void onClick(View v) {
					dismissMessageDialog();
					throw null;
				}
			};
			
			OnClickListener onResubmit = new OnClickListener() {
				@Override
				public void onClick(View v) {
					dismissMessageDialog();
					// The resubmit choice reselects the same phrase and starts listening again at
					// once.
					selectPhrase(startIndex);
					startListening();
				}
			};
			
			showMessageDialog("演奏结果", result.message, 
					"下一条", onNext,					
					"重弹", onResubmit);
		}
	}

	/**
	 * Ends the attempt: stops the idle timer and recognizer, re-sorts and redraws the returned
	 * marks, then passes the result to handleResult, either directly or after a dialog that offers
	 * to save the attempt as a test case.
	 */
	@Override
	public void onPracticeFinished(XSRMPracticeResult result, List<BeatEvent> marks, List<NoteCache> notes) {
		cancelIdleTimer();
		XSRMService.stopRecognize(false);
		setPlayStatus(3);

		((PracticeScoreView)scoreView).clearAllMarks();
		classifyMarks(marks);
		highlightMarks(marks);

		// The save prompt is skipped when the attempt came from a loaded test case, saving is not
		// allowed, or test-case saving is off; the loaded flag is cleared here so the next live
		// attempt can be prompted.
		if (Config.testCaseLoaded || !saveAllowed || Config.testCaseSaving == false) {
			Config.testCaseLoaded = false;
			handleResult(result, marks);
			return;
		}

		if (messageDialog != null) {
			dismissMessageDialog();
		}
		// Both buttons end in handleResult; the save button first writes the XML and WAV pair
		// through onSaveClick.
		OnClickListener onContinue = new OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissMessageDialog();
				handleResult(result, marks);
			}
		};
		OnClickListener onSave = new OnClickListener() {

			@Override
			public void onClick(View v) {
				dismissMessageDialog();
				onSaveClick(null);
				handleResult(result, marks);
			}
		};
		showMessageDialog("保存测试", "是否把演奏保存为测试用例？", 
				"继续", onContinue, 
				"保存", onSave);
	}

	/**
	 * Empties the three lists and refills them by mark type. Types 1 and 2 and any other type are
	 * ignored.
	 */
	protected void classifyMarks(List<BeatEvent> marks)
	{
		errorMarks.clear();
		omissionMarks.clear();
		extraMarks.clear();

		int markCount = marks.size();
		for (int i = 0; i < markCount; i++) {
			BeatEvent mark = marks.get(i);
			switch (mark.type) {
			case 5:
			case 6:
				errorMarks.add(mark);
				break;

			case 3:
				extraMarks.add(mark);
				break;

			case 4:
				// Type 4 is split by duration: 500 goes to extras, 501 to omissions.
				if (mark.duration <= 500) {
					extraMarks.add(mark);
				} else {
					omissionMarks.add(mark);
				}
				break;

			case 7:
				omissionMarks.add(mark);
				break;

			default:
				break;
			}
		}
	}
	
	/**
	 * Mode 0 turns the whole-phrase result into practice segments; mode 1 scores one attempt at
	 * the current segment. deliverResult is called after either branch.
	 */
	protected void handleResult(XSRMPracticeResult result, List<BeatEvent> marks) {
		if (practiceMode == 0) {
			// buildSegments reads the lists classifyMarks filled in onPracticeFinished;
			// assignMarks then gives each segment its notes and marks.
			buildSegments();
			// apply it properly
			assignMarks(marks);
			boolean passed = result.total_score > 90;
			if (practiceSegments.size() == 0) {
				finishSegmentOrAll();
			} else {								
				showResultPopup();
				// play the reading interactive audio
				if (Config.voiceGuide) {
					soundPool.play(soundIds.get("two_to_jc"), 1, 1, 0, 0, 1);
				}
				throw null;
			}
		} else if (practiceMode == 1) {
			// Attempts are counted on the Lap itself, so the count survives startSegment reloading
			// the same segment.
			Lap segment = practiceSegments.get(segmentIndex);
			segment.count ++;
			// only the first attempt of a segment may be retried
			boolean retry = segment.count == 1 && (!(result.total_score > 80) || errorMarks.size() != 0);
			// Examples: a first attempt scoring 85 with no error marks advances; scoring 85 with
			// one error mark retries; a second attempt always advances.
			if (retry) {
				// play the practice supplement audio
				if (Config.voiceGuide) {
					soundPool.play(soundIds.get("two_jc_once"), 1, 1, 0, 0, 1);
				}
				// The attempt's marks and a copy of currentNotes are stored so that startSegment
				// redraws this attempt's mistakes on the retry.
				segment.points = new ArrayList<BeatEvent>(marks);
				segment.boundaries = new ArrayList<LinkState>(currentNotes);
				
				showResultPopup();
				
				// After 3000 ms the result popup is dismissed and the same segment restarts.
				postDelayed(new Runnable() {
					@Override
					public void run() {
						if (resultPopup != null) {
							resultPopup.dismiss();
						}
						startSegment(segmentIndex);
					}
				}, 3000);
			} else {					
				advanceSegment();
			}
		}
		deliverResult();
	}

	/**
	 * Reads has_range, start_beat and end_beat from anywhere in the document; a repeated tag
	 * overwrites the earlier value. The range is applied only when has_range is nonzero and both
	 * beat tags appeared, and the method always returns true, with parse failures thrown to the
	 * caller.
	 */
	protected boolean parseRangeFile(FileInputStream stream) throws IOException, XmlPullParserException {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(stream, "UTF-8");

		int eventType = parser.getEventType();
		// Bit 0x01 records that start_beat was seen and bit 0x02 that end_beat was seen; 0x03
		// means both.
		int type = 0;
		int startBeat = -1;
		int endBeat = -1;
		boolean hasRange = false;
		while (eventType != XmlPullParser.END_DOCUMENT){
			switch (eventType){
			case XmlPullParser.START_TAG:
				String tag = parser.getName();
				if (tag.equals("has_range")){
					hasRange = Integer.parseInt(parser.nextText()) != 0;
				}
				if (tag.equals("start_beat")){
					type |= 0x01;
					startBeat = Integer.parseInt(parser.nextText());
				}
				if (tag.equals("end_beat")){
					type |= 0x02;
					endBeat = Integer.parseInt(parser.nextText());
				}
				break;

			default:
				break;
			}
			eventType = parser.next();
		}

		// The two beats are passed as indices to setPracticeRangeByIndex, and the page then enters
		// the applied-range state (sub mode 2, selection mode 3).
		if (hasRange && type == 0x03) {
			PracticeScoreView host = (PracticeScoreView)scoreView;
			host.setPracticeRangeByIndex(startBeat, endBeat);
			setSubMode(2);
			setSelectionMode(3);
			host.invalidateAllSystems();
		}
		return true;
	}

	/**
	 * Copies each recognised tag's value into task; fields whose tags are absent keep their
	 * previous values. Any nonzero has_selection means true. Number-format and parser errors
	 * propagate.
	 */
	protected boolean parseTaskFile(FileInputStream stream, XSPracticeTask task) 
			throws IOException, XmlPullParserException{
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(stream, "UTF-8");

		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT){
			switch (eventType){
			case XmlPullParser.START_TAG:
				String tag = parser.getName();
				if (tag.equals("task_hand_mode")){
					task.hand_mode = Integer.parseInt(parser.nextText());
				}
				if (tag.equals("has_selection")){
					task.has_selection = Integer.parseInt(parser.nextText()) == 0 ? false : true;
				}
				if (tag.equals("start_index")){
					task.start_index = Integer.parseInt(parser.nextText());
				}
				if (tag.equals("end_index")){
					task.end_index = Integer.parseInt(parser.nextText());
				}
				if (tag.equals("practiced_count")){
					task.practiced_count = Integer.parseInt(parser.nextText());
				}
				if (tag.equals("total_count")){
					task.total_count = Integer.parseInt(parser.nextText());
				}
				if (tag.equals("task_id")){
					task.task_id = Long.parseLong(parser.nextText());
				}
				break;

			default:
				break;
			}
			eventType = parser.next();
		}
		return true;
	}

	/**
	 * Applies the metronome and tempo tags when present; an absent tag leaves that setting alone.
	 * Metronome value 1 turns sound on, and any other value turns it off.
	 */
	protected boolean parseSettings(FileInputStream stream) throws IOException, XmlPullParserException
	{
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(stream, "UTF-8");

		int eventType = parser.getEventType();
		int type = 0;
		int metronomeMode = 0;
		int bpm = 0;
		while (eventType != XmlPullParser.END_DOCUMENT){
			switch (eventType){
			case XmlPullParser.START_TAG:
				String tag = parser.getName();
				if (tag.equals("metronome")){
					metronomeMode = Integer.parseInt(parser.nextText());
					type |= 0x01;
				}
				if (tag.equals("tempo")){
					bpm = Integer.parseInt(parser.nextText());
					type |= 0x02;
				}
				break;

			default:
				break;
			}
			eventType = parser.next();
		}

		// The metronome state is pushed both to the service and to metronomeOn before
		// refreshMetronome redraws it.
		if ((type & 0x01) != 0) {
			if (metronomeMode == 1) {
				XSRMService.setSoundOn(true);
			} else {
				XSRMService.setSoundOn(false);
			}
			metronomeOn = metronomeMode == 1;
			refreshMetronome();
		}

		// setting of bpm
		if ((type & 0x02) != 0) {
			// The tempo is used as read, with no range check, and applyTempo rebuilds the playback
			// config only when this bpm or the sound file differs from the current config.
			tempoBpm = bpm;
			tempoValueText.setText(String.valueOf(bpm));
			applyTempo();
		}

		return true;
	}

	/**
	 * Draws marks on currentNotes with range flagging on, then invalidates each system from the
	 * first note's startIndex through the last's. currentNotes must not be empty.
	 */
	protected void highlightMarks(List marks)
	{
		applyMarks(marks, currentNotes, true);		
		LinkState first = currentNotes.get(0);
		LinkState last = currentNotes.get(currentNotes.size() - 1);
		for (int i = first.startIndex; i <= last.startIndex; i++) {
			scoreView.invalidateSystem(i);
		}
	}

	/**
	 * After a range is chosen, derives which hands it uses. The bitmask gains 1 for any note with
	 * side 1 and 2 for any with side 2, so a range holding both gives 3. A false argument does
	 * nothing.
	 */
	protected void updateRangeSelection(boolean selected)
	{
		if (!selected) {
			return;
		}

		PracticeScoreView host = (PracticeScoreView)scoreView;
		int startBeat = host.getStartBeatIndex();
		int endBeat = host.getEndBeatIndex();
		int noteCount = 0;
		int hands = 0;
		// startBeat and endBeat from the score view are used directly as positions in notes,
		// inclusive at both ends.
		for (int i = startBeat; i <= endBeat; i++) {
			LinkState note = notes.get(i);
			boolean hasHand = false;
			if (note.hasSide(1)) {
				hands |= 1;
				hasHand = true;
			}
			if (note.hasSide(2)) {
				hands |= 2;
				hasHand = true;
			}
			if (hasHand) {
				noteCount++;
			}
		}

		// A range with no note on either side is cleared after 100 ms instead of changing the hand
		// selection.
		if (noteCount == 0) {
			// nothing to play in the range: fall back to the full piece
			postDelayed(new Runnable() {
				@Override
				public void run() {
					setSelectionMode(0);
				}
			}, 100);
			return;
		}

		// Only a range with at least one handed note replaces selectedHands.
		selectedHands = hands;
		applyHandMode();
	}

	/**
	 * Zeros the idle count and drops any pending timer.
	 */
	protected void resetIdleTimer()
	{
		idleCount = 0;
		
		if (idleTimer != null) {
			idleTimer.cancel();
			idleTimer = null;
		}
	}

	/**
	 * Arms one 120-second idle timer; a call while one is pending does nothing, so repeated idle
	 * ticks do not push the deadline back.
	 */
	protected void startIdleTimer()
	{
		if (idleTimer != null) {
			return;
		}
		
		idleTimer = new Timer();
		idleTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				// The timer is discarded before the UI hop so that startIdleTimer can arm a fresh
				// one.
				cancelIdleTimer();

				Activity parent = getParentRef();
				if (parent == null) {
					return;
				}

				parent.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Expiry after listening has stopped changes nothing.
						if (!XSRMService.isListening()) {
							return;
						}

						idleCount ++;
						// The count reaching maxIdleCount resets it and offers the retry dialog;
						// otherwise a warning sound plays and a new timer is armed.
						if (idleCount == maxIdleCount) {
							resetIdleTimer();
							showRetryDialog();
						} else {
							cancelIdleTimer();
							// play the first warning sound
							soundPool.play(soundIds.get("wite_time_1"), 1, 1, 0, 0, 1);
							// restart the timer
							startIdleTimer();
						}
					}
				});
			}
		}, 120 * 1000);
	}

	/**
	 * Cancels and forgets the pending timer, if any; the count is kept.
	 */
	protected void cancelIdleTimer()
	{
		if (idleTimer != null) {
			idleTimer.cancel();
			idleTimer = null;
		}
	}

	/**
	 * Stops the idle timer and recognition and clears range selection before the base action runs.
	 */
	@Override
	protected void onActionClick(View v) {
		cancelIdleTimer();
		
		XSRMService.stopRecognize(false);
		setSelectionMode(0);
		setPlayStatus(3);
		
		super.onActionClick(v);
	}

	@Override
	protected void onReset() {

	}

	protected void animateButton()
	{
		if (startButton != null) {
			ViewAnimations.rotateView(startButton, 300, 300, 0);
			ViewAnimations.rotateView(startButton, 1000, 300, 1);
		}
	}

	/**
	 * Any beat event zeros the idle count and cancels the timer, which is armed again only by the
	 * next onIdleTick. Only a non-timeout event sets play status 1.
	 */
	@Override
	public void onBeatEvent(NoteCache item, boolean isTimeout) {
		scoreView.clearFeedback();
		
		if (!isTimeout) {
			setPlayStatus(1);
		}
		idleCount = 0;
		cancelIdleTimer();
	}

	/**
	 * When the current phrase is the last record, the result popup shows for 3000 ms and the end
	 * dialog follows; otherwise onSegmentAdvance runs, which is empty in this class.
	 */
	protected void finishSegmentOrAll() {
		onSegmentDone(0);
		if (startIndex == records.size() - 1) {		
			showResultPopup();
			postDelayed(new Runnable() {
				
				@Override
				public void run() {
					if (resultPopup != null) {
						resultPopup.dismiss();
					}
					
					showPracticeEndDialog();
				}
			}, 3000);		
		} else {
			onSegmentAdvance();
		}
	}
		
	/**
	 * Moves to the next segment, or finishes when the current one is last. With the voice guide
	 * on, the guide sound plays and the next segment starts after 3000 ms.
	 */
	protected void advanceSegment() {
		if (segmentIndex == practiceSegments.size() - 1) {
			finishSegmentOrAll();
		} else {
			if (Config.voiceGuide) {
				soundPool.play(soundIds.get("two_jc_to_next_unfamiliar_part"), 1, 1, 0, 0, 1);
				postDelayed(new Runnable() {
					@Override
					public void run() {
						startSegment(segmentIndex + 1);
					}
				}, 3000);
			} else {
				startSegment(segmentIndex + 1);
			}
		}
	}

	/**
	 * Fills each Lap from currentNotes. startTick and endTick are note.index values, while
	 * firstIndex and lastIndex become list positions. For example, with note indices 3, 4, 5, 5, 6
	 * at positions 0 to 4, a Lap spanning 4 to 5 collects positions 1 to 3.
	 */
	protected void assignMarks(List<BeatEvent> marks) {
		int countOfSummaries = practiceSegments.size();
		for (int i = 0; i < countOfSummaries; i++) {
			Lap summary = practiceSegments.get(i);
			int firstBeat = summary.startTick;
			int lastBeat = summary.endTick;

			// get segment's ranges
			int countOfNotes = currentNotes.size();
			// Starting at the far ends means any matching note moves them. A Lap matching no note
			// would keep first = size - 1 and last = 0.
			int firstIndex = countOfNotes - 1;
			int lastIndex = 0;
			for (int j = 0; j < countOfNotes; j++) {
				LinkState note = currentNotes.get(j);
				int pos = note.index;
				if (pos < firstBeat || pos > lastBeat) {
					continue;
				}
				summary.strokes.add(note);
				if (j < firstIndex) {
					firstIndex = j;
				}
				if (j > lastIndex) {
					lastIndex = j;
				}
			}

			// create score
			Session score = new Session();
			// Both bands use phase 0 and the light yellow range colour: the primary band sits on
			// the first collected note and the secondary band on the last.
			score.primaryBand.beatCount = firstIndex;
			scoreView.setRangeColor(Color.rgb(251, 240, 176));
			score.primaryBand.phase = 0;
			fillRangeMarks(score.primaryBand, currentNotes);
			score.secondaryBand.beatCount = lastIndex;
			scoreView.setRangeColor(Color.rgb(251, 240, 176));
			score.secondaryBand.phase = 0;
			fillRangeMarks(score.secondaryBand, currentNotes);
			summary.session = score;
			
			// get segment's marks
			int markCount = marks.size();
			// Range marks (types 1 and 2) are skipped; other marks are kept when their beat, a
			// position in currentNotes, lies within firstIndex to lastIndex.
			for (int j = 0; j < markCount; j++) {
				BeatEvent mark = marks.get(j);
				int type = mark.type;
				if (type == 1 || type == 2) {
					continue;
				}

				int pos = mark.getBeat();
				if (pos < firstIndex || pos > lastIndex) {
					continue;
				}
				summary.points.add(mark);
			}

			// A copy of the full list is kept, because points index positions in it and
			// startSegment later replaces currentNotes with the strokes.
			summary.boundaries = new ArrayList<LinkState>(currentNotes);
		}
	}

	/**
	 * Keys and groupId are both the note.index, so all marks on one note share a group.
	 */
	private WindowGroups getOrCreateRange(int beatIndex) {
		WindowGroups range = rangeByBeat.get(beatIndex, null);
		if (range == null) {
			range = new WindowGroups();
			range.groupId = beatIndex;
			rangeByBeat.put(beatIndex, range);
		}

		return range;
	}

	/**
	 * Resets playback after the base version check.
	 */
	@Override
	protected void checkVersion() {
		super.checkVersion();
		resetPlayback();
	}

	/**
	 * Groups the three mark lists by the note.index of the note each mark lands on, then turns
	 * those notes into Laps. Errors are covered first; the method stops as soon as every marked
	 * note is in some Lap; omissions come next, and extras are added only when errors and
	 * omissions produced fewer than 3 Laps in all.
	 */
	protected void buildSegments() {
		practiceSegments.clear();
		SparseArray<Integer> errorIndices = new SparseArray<Integer>();
		SparseArray<Integer> omissionIndices = new SparseArray<Integer>();
		SparseArray<Integer> extraIndices = new SparseArray<Integer>();
		SparseArray<Integer> allIndices = new SparseArray<Integer>();

		rangeByBeat.clear();

		// A mark's beat is a position in currentNotes, and grouping uses that note's index, so
		// marks on different positions with the same index share a group.
		int countOfErrors = errorMarks.size();
		for (int i = 0; i < countOfErrors; i++) {
			BeatEvent mark = errorMarks.get(i);
			int index = mark.getBeat();
			LinkState note = currentNotes.get(index);
			WindowGroups range = getOrCreateRange(note.index);
			range.lowItems.add(mark);
			errorIndices.put(note.index, ONE);
		}

		int countOfOmissions = omissionMarks.size();
		for (int i = 0; i < countOfOmissions; i++) {
			BeatEvent mark = omissionMarks.get(i);
			int index = mark.getBeat();
			LinkState note = currentNotes.get(index);
			WindowGroups range = getOrCreateRange(note.index);
			range.midItems.add(mark);
			omissionIndices.put(note.index, ONE);
		}

		int countOfExtras = extraMarks.size();
		for (int i = 0; i < countOfExtras; i++) {
			BeatEvent mark = extraMarks.get(i);
			int index = mark.getBeat();
			LinkState note = currentNotes.get(index);
			WindowGroups range = getOrCreateRange(note.index);
			range.highItems.add(mark);
			extraIndices.put(note.index, ONE);
		}

		// allIndices collects every note.index already placed in a Lap; it only receives keys from
		// rangeByBeat, so equal sizes mean full coverage.
		int countA = markUnmatchedKeys(errorIndices, allIndices);
		int rangeSize = rangeByBeat.size();
		if (rangeSize - allIndices.size() == 0) {
			return;
		}
		int countB = markUnmatchedKeys(omissionIndices, allIndices);
		rangeSize = rangeByBeat.size();
		if (rangeSize - allIndices.size() == 0) {
			return;
		}
		int count = countA + countB;
		// Example: two error Laps and no omissions give a count of 2, so extras are still paired;
		// three or more Laps leave extras unassigned.
		if (count < 3) {
			markUnmatchedKeys(extraIndices, allIndices);
		}
	}

	/**
	 * Visits source keys in SparseArray's ascending order and gives each uncovered key a Lap,
	 * pairing it with a marked neighbour that is not yet covered when one exists. Each Lap spans
	 * at most two adjacent indices. Returns the number of Laps created.
	 */
	private int markUnmatchedKeys(SparseArray<Integer> source, SparseArray<Integer> target) {
		int countOfKeys = source.size();
		int countOfIncludes = 0;
		for (int j = 0; j < countOfKeys; j++) {
			int key = source.keyAt(j);
			// A key already covered by an earlier Lap, from this list or an earlier one, gets no
			// new Lap.
			if (target.indexOfKey(key) >= 0) {
				continue;
			}

			// The previous index is checked first. Example: with an omission at 9 and an error at
			// 10, the error pass finds 9 marked and free and creates the Lap 9 to 10.
			boolean hasPrevious = key - 1 >= 0 && target.indexOfKey(key - 1) < 0;
			WindowGroups prevRange = null;
			if (hasPrevious) {
				prevRange = rangeByBeat.get(key - 1, null);
				if (prevRange != null) {
					hasPrevious = true;
				} else {
					hasPrevious = false;
				}
			}

			if (hasPrevious) {
				Lap segment = new Lap();
				segment.startTick = prevRange.groupId;
				segment.endTick = key;
				practiceSegments.add(segment);
				target.put(prevRange.groupId, ONE);
				target.put(key, ONE);
			} else {
				// Otherwise the next index is tried. Example: errors at 7 and 8 give a single Lap
				// 7 to 8, and key 8 is then skipped as covered.
				boolean hasNext = target.indexOfKey(key + 1) < 0;
				WindowGroups nextRange = null;
				if (hasNext) {
					nextRange = rangeByBeat.get(key + 1, null);
					if (nextRange != null) {
						hasNext = true;
					} else {
						hasNext = false;
					}
				}

				if (hasNext) {
					Lap segment = new Lap();
					segment.startTick = key;
					segment.endTick = nextRange.groupId;
					practiceSegments.add(segment);
					target.put(key, ONE);
					target.put(nextRange.groupId, ONE);
				} else {
					// With no free marked neighbour, the Lap covers the single index.
					Lap segment = new Lap();
					segment.startTick = key;
					segment.endTick = key;
					practiceSegments.add(segment);
					target.put(key, ONE);
				}
			}
			countOfIncludes++;
		}

		return countOfIncludes;
	}

	/**
	 * Places a range mark on the note at noteIndex. Kinds 1, 2, 4 and 5 take x and width from the
	 * union of the note's upper and lower part boxes. Kinds 4 and 5 also take y from its top, and
	 * kind 4 is shifted left by RenderConfig.defaultSize. Other kinds get only the system.
	 */
	private void fillRangeMarks(MeasureState mark, List<LinkState> notes) {
		// beatCount must be a valid position in notes; barCount takes that note's startIndex for
		// every kind.
		LinkState key = notes.get(mark.beatCount);
		mark.barCount = key.startIndex;

		BoundingBox range = new BoundingBox();
		if (mark.index == 1) {
			range.reset();
			if (key.primary != null) {
				key.primary.expandBounds(range);
			}
			if (key.secondary != null) {
				key.secondary.expandBounds(range);
			}
			mark.startX = range.centerX();
			mark.spacing = range.width();
		}

		if (mark.index == 2) {
			range.reset();
			if (key.primary != null) {
				key.primary.expandBounds(range);
			}
			if (key.secondary != null) {
				key.secondary.expandBounds(range);
			}
			mark.startX = range.centerX();
			mark.spacing = range.width();
		}
		if (mark.index == 5) {
			range.reset();
			if (key.primary != null) {
				key.primary.expandBounds(range);
			}
			if (key.secondary != null) {
				key.secondary.expandBounds(range);
			}
			mark.startX = range.centerX();
			mark.endX = range.top;
			mark.spacing = range.width();
		}
		if (mark.index == 4) {
			range.reset();
			if (key.primary != null) {
				key.primary.expandBounds(range);
			}
			if (key.secondary != null) {
				key.secondary.expandBounds(range);
			}
			mark.startX = range.centerX() - RenderConfig.defaultSize;
			mark.endX = range.top;
			mark.spacing = range.width();
		}
	}

	/**
	 * Converts ratios to times by multiplying by detectionConfig.scaleFactor, so a ratio of 1.5 at
	 * factor 2.0 becomes 3.0. Mode 1 stores the start and moves to picking the end; mode 2
	 * completes the range when an end mark exists.
	 */
	@Override
	public boolean onRangeChanged(double startRatio, double endRatio) {
		double scaleFactor = detectionConfig.scaleFactor;
		double startTime = startRatio * scaleFactor;
		double endTime = endRatio * scaleFactor;

		if (rangeMode == 1) {
			((PracticeScoreView)scoreView).setRangeTimes(startTime, endTime);

			// jump to select ending beat
			setSelectionMode(2);
			showTip("请选择结束音", 1000);
			return true;
		} else if (rangeMode == 2) {
			// Without an end mark, false is returned and the page stays in mode 2;
			// updateRangeSelection(false) changes nothing.
			PracticeScoreView host = (PracticeScoreView)scoreView;			
			if (!host.hasEndMark()) {
				updateRangeSelection(false);
				return false;
			}
			
			host.updateRangeTimes(startTime, endTime);
			setSubMode(2);
			setSelectionMode(3);
			updateRangeSelection(true);
			return true;
		}

		return true;
	}

	/**
	 * While listening, each idle tick zeros the count and arms the timer if none is pending.
	 */
	@Override
	public void onIdleTick(long ms) {
		if (!XSRMService.isListening()) {
			return;
		}
		
		idleCount = 0;
		startIdleTimer();		
	}	
	
	/**
	 * Builds and shows a new centred tip popup on each call.
	 */
	protected void showEncouragePopup()
	{
		TipPopup tipPopup = new TipPopup(getParentRef(), getResources().getDrawable(R.drawable.r_000000_r10_60), "再来一遍吧，小艺给你加油哦！");
		tipPopup.setPopupGravity(Gravity.CENTER);
		tipPopup.setBackground(0);
		tipPopup.showPopupWindow();
	}	
	
	/**
	 * Returns a change mask: bit 0 when tempoBpm differs from the config's minLevel and bit 1 when
	 * the sound file path differs. A tempo-only change gives 1 and both give 3. Any nonzero mask
	 * replaces detectionConfig with a rebuilt one, updates the score's tempo factor and sends the
	 * config to the service.
	 */
	protected int applyTempo() {	    
		String fileName = getLessonFolder() + "/" + pieceId 
				+ getSoundFileNameAppend() + "." + ViewUtils.abbreviateExtension(getSoundFileSuffix());
		int result = 0;
		if (detectionConfig.minLevel != tempoBpm) {
			result |= 1 << 0;
		}
		if (!detectionConfig.outputPath.equals(fileName)) {
			result |= 1 << 1;
		}
		
		if (result != 0) {
			boolean manual = false;
			DetectionConfig config = scoreView.buildPlaybackParams(fileName, manual, tempoBpm);
			detectionConfig = config;				
			config.repeat = false;
			config.muted = false;
			config.seekable = true;
			config.bufferMs = 1000;
			scoreView.setTempoFactor(config.scaleFactor);
			XSRMService.processEvent(detectionConfig);
		}						
		return result;
	}

	/**
	 * Builds the test-case name from the note positions of the current phrase (mode 0, when it has
	 * a summary) or segment (mode 1). Other cases get no range part. For example, mode 1 with
	 * notes at positions 12 and 15, book 3 and piece 40 gives M2(12,15)_3_40_regr.
	 */
	@Override
	protected String getTestCaseStem() {
		String range = "";

		if (practiceMode == 0) {
			Record record = records.get(startIndex);
			if (record.summary != null) {
				LinkState first = record.entries.get(0);
				int from = scoreView.indexOfNote(first);
				LinkState last = record.entries.get(record.entries.size() - 1);
				int to = scoreView.indexOfNote(last);
				range = String.format("(%d,%d)", from, to);
			}
		} else if (practiceMode == 1) {
			Lap summary = practiceSegments.get(segmentIndex);
			LinkState first = summary.strokes.get(0);
			int from = scoreView.indexOfNote(first);
			LinkState last = summary.strokes.get(summary.strokes.size() - 1);
			int to = scoreView.indexOfNote(last);
			range = String.format("(%d,%d)", from, to);
		}

		return String.format("M2%s_%d_%d_regr", range, bookId, pieceId);
	}

	/**
	 * The metronome cannot be toggled while listening.
	 */
	@Override
	protected void toggleRecording() {
		if (XSRMService.isListening()){
			showToast("结束弹奏后，方可改变节拍器状态");
			return;
		}
		super.toggleRecording();
	}

	/**
	 * Restarts whatever mode 0 or mode 1 had open; other modes do nothing.
	 */
	@Override
	protected void resumeItem() {
		if (practiceMode == 0) {
			selectPhrase(startIndex);
		} else if (practiceMode == 1){
			startSegment(segmentIndex);
		}
	}

	/**
	 * Toggles range picking: rangeMode 0 starts picking the start note, and any other mode clears
	 * the range. Both are refused while listening or while XSRMService.isFinished() is true, and
	 * report mode 3 ignores the click.
	 */
	@Override
	protected void onRangeClick(View v) {
		String reason = "";
		if (XSRMService.isListening()) {
			reason = "请先退出演奏模式，再选择演奏范围";
		} else if (practiceMode == 3) {
			return;
		} else {
			PracticeScoreView host = (PracticeScoreView)scoreView;
			if (rangeMode == 0) {
				if (!XSRMService.isFinished()) {
					setSelectionMode(1);
					showTip("请选择开始音", 1000);
				} else {
					reason = "请先结束试听，再选择演奏范围";
				}
			} else {
				if (!XSRMService.isFinished()) {
					setSelectionMode(0);
				} else {
					reason = "请先结束试听，再取消演奏范围";
				}
			}
		}
		if (!TextUtils.isEmpty(reason)){
			showToast(reason);
			return;
		}
	}

	/**
	 * Acts only while listening; this stop passes true, unlike the other stopRecognize calls in
	 * this class.
	 */
	@Override
	protected void onPauseClick(View v) {
		if (XSRMService.isListening()) {
			cancelIdleTimer();
			XSRMService.stopRecognize(true);
			setPlayStatus(3);
		}
	}

	@Override
	public void onSystemChanged(int startBeat, int endBeat) {
		scoreView.scrollToSystem(endBeat, false);
	}

	/**
	 * && binds tighter than ||, so playback is blocked when the service is finished, or when it is
	 * listening with no pending play.
	 */
	@Override
	protected boolean isPlaybackBlocked()
	{
		return XSRMService.isFinished() 
				|| XSRMService.isListening() && !XSRMService.isPlayPending();
	}
	
	/**
	 * Uses the same listening-without-pending-play test as isPlaybackBlocked to pick the hint.
	 */
	@Override
	protected String getTempoChangeHint()
	{
		return XSRMService.isListening() && !XSRMService.isPlayPending() ? "退出练习后才能改变速度" : "停止播放后才能改变速度";
	}
	
	/**
	 * Loads record index with no marks: its startPos becomes handMode and its notes become
	 * currentNotes.
	 */
	@Override
	protected void selectPhrase(int index) {
		setSubMode(0);
		((PracticeScoreView)scoreView).clearAllMarks();

		Record item = records.get(index);
		handMode = item.startPos;
		currentNotes = item.entries;
		// Volume is the inverse of the recognizer correction; a correction of 2 gives 0.5.
		XSRMService.setPlaybackVolume(1.0f / recognizer.correction);

		setCurrentPhrase(index);
		onIndexChanged(index);
	}
		
	/**
	 * Saves the last attempt as an XML and WAV pair sharing one stem, made of the current epoch
	 * seconds and getTestCaseStem. The result toast shows only while the activity is available.
	 */
	@Override
	protected void onSaveClick(View v) {
		String nameStem = "XSRM_" + String.valueOf(System.currentTimeMillis() / 1000) + "_" + getTestCaseStem();
		String xmlName = nameStem + ".xml";
		String wavName = nameStem + ".wav";

		String message = "";
		if (XSRMService.saveWithMarks(xmlName, wavName, recordedNotes)) {
			message = wavName + " 已保存";
		} else {
			message = "无法保存 " + wavName;
		}

		Activity parent = getParentRef();
		if (parent != null) {
			Toast.makeText(parent, message, Toast.LENGTH_SHORT).show();
		}
	}	

	/**
	 * Unregisters the score listener and releases the score view's bitmaps and the player;
	 * scoreView is null afterwards.
	 */
	@Override
	public void onDestroy() {
		XSRMService.removeScoreListener(engineEvents);
		if (scoreView != null) {
			scoreView.releaseBitmaps();
		}
		scoreView = null;
		player.release();
	}

	/**
	 * Modes 1 and 2 are the two picking steps and only set the range mode. Mode 3 applies a
	 * finished range, and mode 0 clears it. The indicator is refreshed only when mode 3 or mode 0
	 * differs from the previous mode.
	 */
	@Override
	protected void setSelectionMode(int index) {
		int formerRangeMode = rangeMode;
		PracticeScoreView host = (PracticeScoreView)scoreView;
		switch (index) {
		case 1:
		case 2:
			if (selectIcon != null) {
				selectIcon.setImageResource(iconResId);
				host.setIsSelectRange(true);
			}
			rangeMode = index;
			host.setSelectRangeMode(index);
			break;

		case 3:
			setViewOn(selectIcon);			
			host.setIsSelectRange(false);
			rangeMode = index;
			host.setSelectRangeMode(index);	
			if (formerRangeMode != rangeMode) {
				updateIndicator(true);
			}
			// The range end is sent to the service as end time divided by the scale factor, the
			// inverse of the scaling in onRangeChanged.
			XSRMService.setStartPosition(true, host.getRangeEndTime() / detectionConfig.scaleFactor);
			break;

		// Clearing also returns to the first phrase and restores the piece's own hand mode.
		case 0:
			setViewOff(selectIcon);			
			host.setIsSelectRange(false);
			rangeMode = index;
			host.setSelectRangeMode(index);	
			setSubMode(0);
			startIndex = 0;
			
			selectedHands = host.getSoloPiece().handMode;
			applyHandMode();
			if (formerRangeMode != rangeMode) {
				updateIndicator(true);
			}
			XSRMService.setStartPosition(false, 0);
			break;

		default:
			break;
		}
	}
	
	/**
	 * In report mode 3 the listen control is left as it is; otherwise it returns to its idle
	 * state.
	 */
	@Override
	protected void updatePlayButton() {
		if (practiceMode == 3) {
			return;
		}
		
		if (soloIcon != null) {		
			setViewOff(soloIcon);
			soloLabel.setText("试听");
		}				
	}	

	/**
	 * Loads a recorded test case. Listening stops first, then the same file is parsed once for
	 * each enabled kind: as a task file when tasks exist, as settings when hasSettings is set, and
	 * as a range file when hasRangeFile is set. Then the recording is replayed.
	 */
	@Override
	protected void onTestCaseChosen(String fileName) {
		if (XSRMService.isListening()) {
			cancelIdleTimer();
			XSRMService.stopRecognize(false);
			setPlayStatus(3);
		}
		// Only the first task is updated, and applyPracticeTask runs even when parsing failed,
		// since failures are only printed.
		if (tasks != null && tasks.size() > 0) {
			XSPracticeTask task = tasks.get(0);
			FileInputStream stream;
			try {
				File dir = new File(FileCleaner.getDirPath());
				File xmlFile = new File(dir, fileName);
				xmlFile.createNewFile();
				stream = new FileInputStream(xmlFile);
				try {
					parseTaskFile(stream, task);
				} finally {
					stream.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}			
			applyPracticeTask(summaries, notes);
		}		
		// Each parse sits in its own try block, so a failure in one does not stop the next.
		if (hasSettings) {
			try {
    			File dir = new File(FileCleaner.getDirPath());
    			File xmlFile = new File(dir, fileName);
    			xmlFile.createNewFile();
    			FileInputStream tempFile = new FileInputStream(xmlFile);
				try {
					parseSettings(tempFile);
				} finally {
					tempFile.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}									
		}					
		if (hasRangeFile) {
			try {
    			File dir = new File(FileCleaner.getDirPath());
    			File xmlFile = new File(dir, fileName);
    			FileInputStream tempFile = new FileInputStream(xmlFile);
				try {
					parseRangeFile(tempFile);
				} finally {
					tempFile.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}									
		}

		// The flag makes the next onPracticeFinished skip the save prompt; restartPractice runs
		// before the service loads the file.
		Config.testCaseLoaded = true;		
		restartPractice();
		XSRMService.loadFromFile(fileName);
	}

	/**
	 * A finished session is only stopped. Otherwise playback is refused with a toast until the
	 * data is ready, listening has ended and no range is half chosen, and is then positioned at
	 * startTime and, in range mode 3, at the range end.
	 */
	@Override
	protected void onPlayPauseClick(View v) {		
		if (XSRMService.isFinished()) {
			XSRMService.stopSession();
			updatePlayButton();			
			return;
		}

		updateIndicator(true);
		scoreView.scrollToPreviousSystem();

		// warn no music file loaded
		String reason = "";		
		if (!hasPiece || !dataReady) {
			reason = "数据尚未处理完毕";
		} else if (XSRMService.isListening()) {
			reason = "请先退出演奏模式，再播放试听";
		} else {
			if (rangeMode == 1 || rangeMode == 2){
				reason = "请先选择完成演奏范围，再播放试听";
			}
		}
		
		if (!TextUtils.isEmpty(reason)) {
			showToast(reason);
			return;
		}						
		
		if (hasSettings) {
			applyTempo();
		}
		
		// Example: startTime 6.0 with scale factor 2 and maxLevel 30 seeks to 3.0 and sets
		// startRatio to 0.1. With startTime 0, startRatio stays 0 and no seek happens.
		startRatio = 0;
		if (startTime > 0) {
			double startPosition = startTime / detectionConfig.scaleFactor;
			startRatio = startPosition / detectionConfig.maxLevel;
			XSRMService.seekToPosition(startPosition, true);
		}
		
		if (rangeMode == 3) {
			double endTime = ((PracticeScoreView)scoreView).getRangeEndTime();
			double endRatio = endTime / detectionConfig.scaleFactor;
			XSRMService.setStartPosition(true, endRatio);
		}

		XSRMService.setHighlightEnabled(false);
		XSRMService.setContinuousMode(true);
		
		boolean ready = XSRMService.isReady();
		
		setViewOn(soloIcon);
		soloLabel.setText("停止");
	}

	/**
	 * Every index change stops the idle timer and recognition first. Modes 0 and 2 then take index
	 * as a record position, and mode 1 as a segment position; report mode 3 only stops.
	 */
	@Override
	protected void onIndexChanged(int index) {
		cancelIdleTimer();
		// stop playing immediately
		XSRMService.stopRecognize(false);
		setPlayStatus(3);
		if (practiceMode == 0) {
			startIndex = index;
			Record item = records.get(startIndex);
			updateIndicator(true);
			resetForItem(item);
		} else if (practiceMode == 1) {
			segmentIndex = index;
			Lap segment = practiceSegments.get(segmentIndex);
			updateIndicator(true);
			resetForSegment(segment);
		} else if (practiceMode == 2) {
			startIndex = index;
			Record item = records.get(startIndex);
			updateIndicator(true);
			resetForItem(item);
		}		
	}

	/**
	 * Sets startTime from the first note of the current phrase (mode 0) or segment (mode 1), each
	 * guarded against an out-of-range position, or from the range start time (mode 2). Mode 3
	 * leaves startTime alone.
	 */
	@Override
	protected void updateIndicator(boolean includeScroll) {
		if (practiceMode == 0) {
			if (records == null || startIndex >= records.size()) {
				return;
			}
			List<LinkState> phraseNotes = records.get(startIndex).entries;
			LinkState first = phraseNotes.get(0);
			startTime = scoreView.seekToNote(first.serial, first.startIndex, includeScroll);
		} else if (practiceMode == 1) {
			if (practiceSegments == null || segmentIndex >= practiceSegments.size()) {
				return;
			}
			List<LinkState> segmentNotes = practiceSegments.get(segmentIndex).strokes;
			LinkState first = segmentNotes.get(0);
			startTime = scoreView.seekToNote(first.serial, first.startIndex, includeScroll);
		} else if (practiceMode == 2) {
			// The indicator moves only for a positive range start; otherwise it stays where it is.
			startTime = ((PracticeScoreView)scoreView).getRangeStartTime();
			if (startTime > 0) {
				scoreView.currentRangeIndex = 0;
				scoreView.setIndicatorByProgress(startTime / detectionConfig.scaleFactor);
			}
		} else if (practiceMode == 3) {
			setStartIndicatorInReport(includeScroll);
		}		
	}

	/**
	 * Returns the start button to its idle state; the null check lets this run before the button
	 * exists.
	 */
	protected void resetPlayButton() {
		if (startButton != null) {
			startButton.setText("开始弹奏");
			startButton.setBackgroundResource(startButtonBackground);
		}
	}

	/**
	 * After resuming, the tempo text is refreshed from tempoBpm when settings are in use.
	 */
	@Override
	protected void onPracticeResumed() {
		super.onPracticeResumed();
		if (hasSettings && tempoValueText != null) {
			tempoValueText.setText(String.valueOf(tempoBpm));
		}
	}	
	
	/**
	 * Restarting clears all marks and segments and goes back to phrase 0; quitting leaves the
	 * practice.
	 */
	protected void showPracticeEndDialog()
	{
		OnClickListener onResume = new OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissMessageDialog();
				
				errorMarks.clear();
				omissionMarks.clear();
				extraMarks.clear();
				practiceSegments.clear();
				
				selectPhrase(0);
			}
		};
		
		OnClickListener onQuit = new OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissMessageDialog();
				exitPractice();
			}
		};
		
		showMessageDialog("提升练习", 
				"你已完成全部分句练习", 
				"重练", onResume, 
				"退出", onQuit);				
	}
	
	/**
	 * Recognition stops before the dialog appears, and the dialog cannot be dismissed by touching
	 * outside; confirming runs the same path as the action button.
	 */
	protected void showRetryDialog() {
		XSRMService.stopRecognize(false);
		
		BasePopupWindow popup = new TipDialogPopup(getParentRef(), new TipDialogPopup.TipDialogListener() {
			@Override
			public void onConfirmed(int index) {
				onActionClick(null);
			}
		});
		popup.setOutSideDismiss(false);
		popup.setPopupGravity(Gravity.CENTER);
		popup.showPopupWindow();
	}	

	/**
	 * Empty in this class; finishSegmentOrAll calls it with 0 before deciding whether the phrase
	 * was the last.
	 */
	protected void onSegmentDone(int fromMeasure) {
	}

	/**
	 * Seeks to the first note in currentNotes that the score view can locate; the returned time is
	 * discarded.
	 */
	protected void setStartIndicatorInReport(boolean includeScroll) {
		int countOfNotes = currentNotes.size();
		for (int i = 0; i < countOfNotes; i++) {
			LinkState note = currentNotes.get(i);
			double ret = scoreView.seekToNote(note.serial, note.startIndex, includeScroll);
			// -1 marks a note the score view could not find, so the next note is tried.
			if (ret == -1) {	// can't find the note
				continue;
			} else {
				break;
			}
		}		
	}
	
	/**
	 * Empty in this class; finishSegmentOrAll calls it when more records follow.
	 */
	protected void onSegmentAdvance() {
	}	
}
