/*
 * Turns each piece's rightNotes groups into beat-indexed links, filters them through the piece's
 * JSON label, and wraps the kept links in one SequenceAligner per piece, stored in the phrases
 * list. Recorded segments enter through addRecordedNote, which stores them in recordedNotes and
 * feeds them to the aligners in list order. The first aligner to report a result triggers
 * rebuildTracking, which resets every aligner and can replay the segments whose lastIndex is
 * non-negative. isPhraseCorrect later reads one aligner's candidates to decide pass or fail, and
 * setTempo pushes a seconds-per-beat scale to all aligners.
 */
package com.zennolia.xsrmservice;

import android.util.SparseArray;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zennolia.xsrmservice.pitch2.NoteTable;
import com.zennolia.xsrmservice.route.LinkState;
import com.zennolia.xsrmservice.route.Measurement;
import com.zennolia.xsrmservice.route.Options;
import com.zennolia.xsrmservice.route.Placeholder;
import com.zennolia.xsrmservice.route.PieceData;
import com.zennolia.xsrmservice.route.Segment;
import com.zennolia.xsrmservice.route.SignalGroup;
import com.zennolia.xsrmservice.route.Track;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds one SequenceAligner per piece, feeds every recorded segment to the trackers, and rebuilds
 * tracking whenever a tracker reports a result.
 */
public class PracticeEngine {
    /**
     * Read by buildPhrase to turn note names into ids and frequencies; when null, links get empty
     * id sets and level maps.
     */
    private NoteTable noteMapper = null;
    /**
     * One aligner per piece, in constructor order; that order decides which aligner sees each
     * segment first in addRecordedNote.
     */
    protected List<SequenceAligner> phrases = null;
    private Placeholder syncLockA = new Placeholder();
    private Placeholder syncLockB = new Placeholder();
    private List<Track> activeNotes = new ArrayList<>();
    private Map<Track, SequenceAligner> noteToPhrase = new HashMap<>();
    /**
     * Every segment passed to addRecordedNote since the last clear, including the ones replayed by
     * rebuildTracking.
     */
    protected List<Segment> recordedNotes = new ArrayList<>();
    /**
     * Per-piece array of three aligners, of which buildPhrase fills only index 0.
     */
    private Map<PieceData, SequenceAligner[]> phraseSlots = new HashMap<>();
    /**
     * Works in passes: one link per non-zero-weight group at its beat position, then extra
     * inactive links for groups held over several beats, then a filter to the allowed active
     * links, which go into a new aligner.
     */
    private void buildPhrase(PieceData piece, ServiceMarker context) {
        List<LinkState> links = new ArrayList<>();
        List<LinkState> activeLinks = new ArrayList<>();
        double secsPerBeat = piece.minInterval, nextDeviation;
        List<SignalGroup> notes1 = piece.rightNotes;
        NoteTable noteTable = noteMapper;

        List<LinkState> ttl = new ArrayList<>();
        int freq, linkIndex, occurrence, tractToIndex;
        int beatPosition = 0;
        Options score;
        tractToIndex = 0;
        for(SignalGroup n : notes1) {
            // Zero-weight groups get no link and do not move beatPosition forward.
            if(n.weight == 0)
                continue;

            LinkState link = new LinkState(true);
            link.weight = beatPosition;
            link.index = n.startIndex;
            link.endIndex = n.endIndex;
            link.startIndex = n.currentIndex;
            score = link.primary = new Options();
            score.active = true;
            score.detail = n;
            score.ids = new HashSet<>();
            score.levels = new SparseArray<>();
            // The label holds names separated by '|', escaped because split takes a regex;
            // duplicate names collapse into one id in the set.
            for(final String note : n.label.split("\\|")) {
                // An "N" entry marks the link complete and inactive, yet other names in the same
                // label still add their ids.
                if(note.equals("N")) {
                    score.complete = true;
                    score.active = false;
                } else if(noteTable != null) {
                    freq = noteTable.getIndexByName(note);
                    score.ids.add(freq);
                    score.levels.put(freq, noteTable.getFrequencyByName(note));
                }
            }
            ttl.add(link);
            // The next beat is this beat plus level measured in beats, truncated: beat 2, level
            // 0.7 and 0.5 seconds per beat give (int)3.4 = 3.
            beatPosition = (int)(link.weight + score.detail.level / secsPerBeat);
        }

        boolean bHasLinks = links.size() > 0;
        linkIndex = 0;
        LinkState ls;
        for(LinkState link : ttl) {
            if(bHasLinks) {
                ls = links.get(tractToIndex);
                ls.primary = link.primary;
                if(ls.secondary != null && !ls.secondary.active && ls.primary.active) {
                    ls.rankA = link.rankA;
                    ls.index = link.index;
                    ls.endIndex = link.endIndex;
                    ls.startIndex = link.startIndex;
                }
            } else {
                // Each first-pass link is appended in order, followed directly by any extra links
                // made for it below.
                ls = link;
                links.add(ls);
            }

            score = ls.primary;
            SignalGroup currentNote = score.detail;
            Set<Integer> tractIds = score.ids;
            // The held length is the group's weight, capped by the seconds until the next link's
            // beat; the last link gets no cap.
            nextDeviation = currentNote.weight;
            LinkState nextLink = ++linkIndex < ttl.size() ? ttl.get(linkIndex) : null;
            if(nextLink != null) {
                final double interval = (nextLink.weight - ls.weight) * secsPerBeat;
                if(nextDeviation > interval)
                    nextDeviation = interval;
            }

            // a note lasting longer than one beat gets an inactive link for each following beat
            if(nextDeviation > secsPerBeat) {
                // The capped length only decides whether extras are made; their count uses the
                // full weight. Weight 1.5 at 0.5 seconds per beat with the next link 4 beats on:
                // 1.5 exceeds 0.5, count 3, extras at beats +1 and +2.
                occurrence = (int)(currentNote.weight / secsPerBeat);
                for(freq = 1; freq < occurrence; freq++) {
                    LinkState ss;
                    if(bHasLinks) {
                        tractToIndex++;
                        ss = links.get(tractToIndex);
                    } else {
                        ss = new LinkState(true);
                        ss.weight = ls.weight + freq;
                        ss.index = ls.index;
                        ss.endIndex = ls.endIndex;
                        ss.startIndex = ls.startIndex;
                    }
                    // Extras copy the owner's complete flag and share its id Set object rather
                    // than a copy of it.
                    Options extra = new Options();
                    ss.primary = extra;
                    extra.active = false;
                    extra.complete = ls.primary.complete;
                    ss.primaryIds = tractIds;
                    if(!bHasLinks)
                        links.add(ss);
                }
            }

            tractToIndex++;
        }

        final int linkCount = links.size();
        String jsonInput = piece.label;
        // With an empty label, every link whose isActive() returns true is kept.
        if(jsonInput.equals(""))
            for(linkIndex = 0; linkIndex < linkCount; linkIndex++) {
                LinkState link = links.get(linkIndex);
                if(link.isActive())
                    activeLinks.add(link);
            }
        else {
            // the label maps a start index to the end indices allowed with it
            SparseArray<Set<Integer>> options = new SparseArray<>();
            // Gson, given the raw map class, parses JSON numbers as Double, which is why the end
            // indices are read as Double and cast to int.
            Map<String, List<Double>> values = new HashMap<>();
            Gson converter = new GsonBuilder().create();
            try {
                values = converter.fromJson(jsonInput, values.getClass());
                for(String token : values.keySet()) {
                    // Keys must be integer strings; a bad key, malformed JSON or a null parse ends
                    // parsing, and only the entries already stored stay in options.
                    occurrence = Integer.parseInt(token);
                    Set<Integer> tractIds = new HashSet<>();
                    options.put(occurrence, tractIds);
                    List<Double> optionList = values.get(token);
                    if(optionList != null)
                        for(Double opt : optionList) {tractIds.add((int) opt.doubleValue());}
                }
            } catch(Exception e) {
                e.printStackTrace();
            }

            for(linkIndex = 0; linkIndex < linkCount; linkIndex++) {
                LinkState n = links.get(linkIndex);
                if(!n.isActive())
                    continue;

                final int i = n.index, j = n.endIndex;

                final int keyCode = options.indexOfKey(i);
                // Example: the label {"3":[5,7]} keeps an active link with index 3 and endIndex 7,
                // drops one with endIndex 6, and drops any link whose index is not a key.
                boolean bAllow = keyCode >= 0 && options.valueAt(keyCode).contains(j);
                if(bAllow)
                    activeLinks.add(n);
            }
        }

        SequenceAligner[] slots = new SequenceAligner[3];
        // The array is stored before slot 0 is set; the map holds this same array, so the later
        // write shows through it.
        phraseSlots.put(piece, slots);

        // The aligner is attached to the context and appended to phrases, so phrase order follows
        // piece order.
        SequenceAligner mainPhrase = new SequenceAligner(piece, activeLinks, 1, 0);
        mainPhrase.attach(context);
        phrases.add(mainPhrase);
        slots[0] = mainPhrase;
    }

    /**
     * Resets every aligner and clears the per-note collections; with keepPendings it replays only
     * segments whose lastIndex is at least 0, otherwise it drops every recorded segment.
     */
    public void rebuildTracking(boolean keepPendings) {
        if(phrases != null)
            for(int i = 0, j = phrases.size(); i < j; i++)
                phrases.get(i).reset();

        activeNotes.clear();
        noteToPhrase.clear();

        int i, j;
        Segment iBN;
        if(keepPendings) {
            // Survivors are copied out before the clear, because each replay appends back to
            // recordedNotes.
            List<Segment> builtNotes = new ArrayList<>();
            for(i = 0, j = recordedNotes.size(); i < j; i++) {
                iBN = recordedNotes.get(i);
                if(iBN.lastIndex >= 0)
                    builtNotes.add(iBN);
            }

            recordedNotes.clear();
            if((i = builtNotes.size()) != 0) {
                String message = String.valueOf(i) + " notes are survived.";
            }

            // Replays pass bRebuilt true, so a result during a replay calls
            // rebuildTracking(false), which clears recordedNotes without replaying; the recursion
            // stops there while this loop goes on with its own copy.
            for(j = 0; j < i; j++)
                addRecordedNote(builtNotes.get(j), true);
        } else recordedNotes.clear();
    }

    /**
     * noteMapper and phrases are set before buildPhrase runs, since buildPhrase reads the first
     * and appends to the second; pieces are built in list order.
     */
    public PracticeEngine(List<PieceData> pieces, NoteTable noteMapper, ServiceMarker context) {
        this.noteMapper = noteMapper;
        this.phrases = new ArrayList<>();

        PieceData ifs;
        for(int i = 0, j = pieces.size(); i < j; i++) {
            ifs = pieces.get(i);
            buildPhrase(ifs, context);
        }
    }

    /**
     * Linear scan returning the first aligner whose piece has both ids and whose getVersion()
     * equals handMode; null when none match.
     */
    public SequenceAligner findPhrase(int bookId, int pieceId, int handMode) {
        for (int i = 0, j = phrases.size(); i < j; i++) {
            final SequenceAligner ifs = phrases.get(i);
            final PieceData pieceData = ifs.parent;
            if(pieceData.bookId == bookId && pieceData.pieceId == pieceId && ifs.getVersion() == handMode)
                return ifs;
        }

        return null;
    }

    /**
     * The segment is stored first, then fed to the aligners in order. The first status other than
     * NOT_GENERATED triggers a rebuild and stops feeding the rest. A first call passes bRebuilt
     * false, so the rebuild replays survivors, this segment included when its lastIndex is
     * non-negative.
     */
    public boolean addRecordedNote(Segment segment, boolean bRebuilt) {
        recordedNotes.add(segment);
        List<Long> diffs = new ArrayList<>();

        int count = phrases.size();
        SequenceAligner phrase;
        boolean added = false;

        XSServiceEnums.GenerationResult result;
        for(int i = 0; i < count; i++) {
            phrase = this.phrases.get(i);
            result = phrase.feedSegment(segment).status;
            if(result == XSServiceEnums.GenerationResult.GENERATED_CORRECTLY ||
               result == XSServiceEnums.GenerationResult.GENERATED_BADLY ||
               result == XSServiceEnums.GenerationResult.LOW_CREDIT) {
                rebuildTracking(!bRebuilt);
                added = true;
                break;
            }
        }

        return added;
    }

    /**
     * Looks up the version-1 aligner for the piece; the result is false when none exists or it has
     * no candidates.
     */
    public boolean isPhraseCorrect(PieceData ins) {
        int bookId = ins.bookId;
        int pieceId = ins.pieceId;
        SequenceAligner phrase = findPhrase(bookId, pieceId, 1);
        if(phrase != null) {
            int bestTrack;
            final int totalTrack = phrase.candidatesByStart.size();
            if(totalTrack > 0) {
                // More than three steps with at most three candidate groups fails outright.
                if((phrase.steps.size() > 3) && (totalTrack <= 3))
                    return false;

                double score;
                basic:
                {
                    int i, j, k, l;
                    // best value per key over all tracks
                    SparseArray<Double> collection = new SparseArray<>();
                    SparseArray<Measurement> bucket;
                    for(i = 0; i < totalTrack; i++) {
                        bucket = phrase.candidatesByStart.valueAt(i);
                        for (j = 0, l = bucket.size(); j < l; j++) {
                            k = bucket.keyAt(j);
                            score = bucket.valueAt(j).getPenalty();
                            if(score > collection.get(k, 0.0)) {
                                collection.put(k, score);
                            }
                        }
                    }

                    for(bestTrack = 0, k = 0, l = collection.size(); k < l; k++) {
                        score = collection.valueAt(k);
                        if(score >= 0.6)
                            bestTrack++;
                    }

                    // Passes when the keys reaching 0.6 make up at least 60% of the steps: 7 of 10
                    // gives 0.7, true, and 5 of 10 gives 0.5, false. With no steps the ratio is
                    // NaN (false) or infinite (true).
                    score = (double)bestTrack/phrase.steps.size();
                    // Breaking out of the labelled block skips the return false and reaches return
                    // true.
                    if(score >= 0.6) break basic;

                    return false;
                }
                return true;

            }
        }

        return false;
    }

    /**
     * The scale is seconds per beat: tempo 120 gives 0.5, and tempo 0 gives Infinity because the
     * division is done in double.
     */
    public void setTempo(int tempo) {
        for(int i = 0, j = phrases.size(); i < j; i++)
            phrases.get(i).setScale(60.0 / tempo);
    }
}
