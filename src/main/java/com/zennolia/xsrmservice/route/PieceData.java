/*
 * Holds one piece's score data, read from a JSON document through Gson, and indexes its notes for
 * playback and display. parseJson and loadFile deserialize into PieceInfoJson and hand it to load.
 * load copies the header fields by format version (1 uses long field names, 2 short ones) and
 * builds SignalGroup objects for the right hand, the left hand and the numbered tracks through the
 * add methods. It passes each duration through normalizeDuration, which sets the subdivision flags
 * that computeMinInterval then reads. Notes live both in flat lists and in SparseArrays keyed by
 * measure (hands) or track number (tracks), and measureLength, getStartTick and buildMeasureIndex
 * read those maps. findIndexBefore reads only the tick table that buildMeasureIndex fills, so it
 * gives useful results only after that call.
 */
package com.zennolia.xsrmservice.route;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.SparseArray;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zennolia.xsrmservice.json.BZ;
import com.zennolia.xsrmservice.json.ChordSet1Json;
import com.zennolia.xsrmservice.json.ChordSetJson;
import com.zennolia.xsrmservice.json.PhraseRange;
import com.zennolia.xsrmservice.json.PieceInfoJson;
import com.zennolia.xsrmservice.json.SPG;
import com.zennolia.xsrmservice.json.SysAdd;
import com.zennolia.xsrmservice.json.SystemPageMapJson;
import com.zennolia.xsrmservice.json.T_Ch;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Instances sort by bookId and then pieceId through compareTo.
 */
public class PieceData implements Comparable {
    
    /**
     * load reads header, system and repeat fields only when this is 1 or 2; any other value leaves
     * those fields at their current values.
     */
    public int formatVersion = 1;
    
    public int bookId = 0;
    public int pieceId = -1;
    
    public int pages = 0;
    public double tempo = 56.0;
    
    public List<Bitmap> bitmaps = null;
    public List<Bitmap> thumbnails = null;
    public List<SignalGroup> leftNotes = new ArrayList<>();
    public List<SignalGroup> rightNotes = new ArrayList<>();
    /**
     * Despite the name, addTrackNote1 keys this map by track number, not measure; it holds tracks
     * 5 to 31, and trackNotes2ByMeasure holds tracks 1 to 3.
     */
    public SparseArray<List<SignalGroup>> trackNotes1ByMeasure = new SparseArray<>();
    public SparseArray<List<SignalGroup>> trackNotes2ByMeasure = new SparseArray<>();
    /**
     * Keyed by measure number; each list holds the same SignalGroup objects as
     * leftNotes/rightNotes, in insertion order.
     */
    public SparseArray<List<SignalGroup>> leftNotesByMeasure = new SparseArray<>();
    public SparseArray<List<SignalGroup>> rightNotesByMeasure = new SparseArray<>();
    
    public List<BZ> accompaniments;
    /**
     * Track transposition pairs from trmp; stays null unless load finds an even-length list of at
     * least two values.
     */
    public SparseArray<Integer> transpositions;
    
    public int maxNoteNum = 0;
    /**
     * Starting bounds only; load overwrites both from the JSON header for format versions 1 and 2.
     */
    public int minNoteNum = 87;
    public double minInterval = 1.0;    // 最小音符的时值
    
    /**
     * Keyed by system number, and SparseArray keeps keys sorted, so countRepeats walks systems in
     * ascending order.
     */
    public SparseArray<SystemPageMapJson> systemPages = new SparseArray<>();
    public int systemCount;
    public int handMode = 3;
    
    public int beatNumerator = 4;
    public int beatDenominator = 4;
    
    public String label = "";
    public boolean bonus = false;
    
    public String instrument = "piano";

    /**
     * The subdivision flags below are cleared by resetFlags at the start of note parsing and set
     * by normalizeDuration as durations are seen.
     */
    public boolean hasChord = false;
    public boolean hasThirds = false;     
    public boolean hasSixths = false;
    public boolean hasTwelfths = false;
    public boolean hasHalves = false;
    public boolean hasQuarters = false;
    public boolean hasEighths = false;
    public boolean hasSixteenths = false;
    
    public List<Integer> repeats1;
    public List<Integer> repeats2;
    
    /**
     * Set when any note carries flag bits 2 or 4, or when both jumpList and markList are present.
     */
    public boolean hasOrnaments;
    // the piece has repeats: repeats1/repeats2 list the measures left out of the first/second time through
    public boolean skipMeasures;
    public List<Integer> jumpList = null;
    public List<Integer> markList = null;
    
    public List<PhraseRange> phrases;
    
    public boolean furigana = false;
    public List<Float> beatTimes = null;
    public int requiredVersion = 14;
    
    /**
     * The three maps below are filled only by buildMeasureIndex: measure index to measure number,
     * tick to index, and index to tick.
     */
    public SparseArray<Integer> measureNumbers = new SparseArray<>();
    public SparseArray<Integer> indexByTick = new SparseArray<>();  // map tick value to measure index
    public SparseArray<Integer> tickByIndex = new SparseArray<>();  // reverse map of the above
    
    
    public int staffCount = 1;
    public int chordStaffs;
    
    /**
     * Sets minInterval to 1 over the least common multiple of the subdivisions present, but only
     * when a third, sixth or twelfth is present; otherwise the value from the JSON header stands.
     * Example: hasQuarters and hasThirds give values [4, 3], the LCM is 12, and minInterval
     * becomes 1/12.
     */
    public void computeMinInterval() {
        if (!hasThirds && !hasSixths && !hasTwelfths) {
            //keep current min interval
            return;
        }
        
        ArrayList<Integer> values = new ArrayList<>();
        
        // Values are added largest first, so values.get(0) seeds the running LCM.
        if (hasSixteenths) values.add(16);
        if (hasTwelfths) values.add(12);
        if (hasEighths) values.add(8);
        if (hasSixths) values.add(6);
        if (hasQuarters) values.add(4);
        if (hasThirds) values.add(3);
        if (hasHalves) values.add(2);
        
        // With a single subdivision, for example only thirds, the list has one value and
        // minInterval is left unchanged.
        if (values.size() > 1) {
            int v1 = values.get(0);
            for (int i = 1; i < values.size(); ++i) {
                int v2 = values.get(i);
                // p keeps the product while the loop below runs Euclid's algorithm; afterwards v1
                // is the GCD and p / v1 the LCM. Trace for 4 and 3: (4,3) becomes (3,1) then
                // (1,0), so the GCD is 1 and the LCM is 12, which carries into the next pair.
                int p = v1 * v2;
                do {
                    int m = v1 % v2;
                    v1 = v2;
                    v2 = m;
                } while (v2 != 0);
                
                v1 = p / v1;
            }
            
            this.minInterval = 1.0 / v1;
        }
    }
    
    private void load(PieceInfoJson json) {
        // Cleared first because the note loops and the jump/mark check below only ever set it to
        // true.
        hasOrnaments = false;
        
        int version = json.v;
        formatVersion = json.jv;
        
        // Version 1 and version 2 carry the same header values under long and abbreviated field
        // names.
        if (formatVersion==1) {
            bookId = json.book_id;
            pieceId = json.piece_id;
            pages = json.pages;
            this.tempo = json.tempo;
            this.minInterval = json.min_interval;
            this.maxNoteNum = json.max_note_num;
            this.minNoteNum = json.min_note_num;
            
            this.beatNumerator = json.beat_numerator;
            this.beatDenominator = json.beat_denominator;
            
            int supportListen = json.support_listen;

        } else if (formatVersion==2) {
            bookId = json.bd;
            pieceId = json.pd;
            pages = json.p;
            this.tempo = json.t;
            this.minInterval = json.mi;
            this.maxNoteNum = json.mxn;
            this.minNoteNum = json.mnn;

            this.beatNumerator = json.bn;
            this.beatDenominator = json.bdn;

            int supportListen = json.sl;
        }
        
        this.instrument = json.instrument;

        hasChord = json.has_chord == 1;

        this.phrases = json.ph;
        
        // Runs before any normalizeDuration call, so the subdivision flags reflect only this
        // piece's notes.
        resetFlags();
        
        // json.bz must be non-null here, since size() is called on it right away.
        this.accompaniments = json.bz;

        // Inserting at 0 shifts every existing entry up by one, which changes the indexes that
        // applyAccompaniment takes.
        if (this.accompaniments.size() == 0) {  //最少1个伴奏
            BZ bi = new BZ();
            bi.n = "默认伴奏";
            bi.a = "";
            bi.s = "mp3";
            this.accompaniments.add(0, bi);
        } else {
            // A default entry is added only if no entry has both an empty a and an s of "mp3"; if
            // such an entry exists anywhere, the list is left as is.
            boolean hasMp3 = false;
            for (int i=0; i<this.accompaniments.size(); ++i) {
                BZ bi = this.accompaniments.get(i);
                if (bi.a.equals("") && bi.s.equals("mp3")) {
                    hasMp3 = true;
                }
            }
            
            if (!hasMp3) {
                BZ bi = new BZ();
                bi.n = "默认伴奏";
                bi.a = "";
                bi.s = "mp3";
                this.accompaniments.add(0, bi);
            }
        }
        
        List<ChordSetJson> notes = json.right_hand_notes;
        if (notes != null) {
            SignalGroup sg = null;
            
            for (ChordSetJson note : notes) {
                
                // Bits 2 and 4 of flags are treated as ornament bits.
                int orn = note.flags & 6;
                if (orn != 0) {
                    hasOrnaments = true;
                }
                
                // An entry with an empty note name carries only ornament bits, which go onto the
                // previous group; if it is the first entry, sg is null and the bits are dropped.
                if (note.note_name.length() == 0) {
                    if (sg != null) {
                        sg.flags += orn;
                    }
                } else {
                    // normalizeDuration writes back into the JSON object and also sets the
                    // subdivision flags used later by computeMinInterval.
                    note.note_dur = normalizeDuration(note.note_dur);
                    note.score_dur = normalizeDuration(note.score_dur);
                    
                    sg = this.addRightNote(
                            note.system, 
                            note.measure, 
                            note.element_x, 
                            note.element_y,
                            note.bar_line_x,
                            note.note_name,
                            note.note_dur,
                            note.score_dur,
                            note.flags
                            );
                    // An mno of -1 means no measure number was given, so currentIndex keeps its
                    // own value; buildMeasureIndex later reads currentIndex as the measure number.
                    sg.rowA = note.sg;
                    if (note.mno!=-1) {
                        sg.currentIndex = note.mno;
                    }
                    if (instrument!=null) {
                        if (instrument.equals("guitar")) {
                        }
                    }
                }
            }
        }
        
        notes = json.left_hand_notes;
        if (notes != null) {
            SignalGroup sg = null;
        
            for (ChordSetJson note : notes) {
                int orn = note.flags & 6;
                if (orn != 0) {
                    hasOrnaments = true;
                }
                
                if (note.note_name.length() == 0) {
                    if (sg != null) {
                        sg.flags += orn;
                    }
                } else {
                    note.note_dur = normalizeDuration(note.note_dur);
                    note.score_dur = normalizeDuration(note.score_dur);
                    
                    sg = this.addLeftNote(
                            note.system, 
                            note.measure, 
                            note.element_x,
                            note.element_y,
                            note.bar_line_x,
                            note.note_name,
                            note.note_dur,
                            note.score_dur,
                            note.flags
                            );
                    sg.rowA = note.sg;
                    if (note.mno!=-1) {
                        sg.currentIndex = note.mno;
                    }
                }
            }
        }
    
        // Runs only after both hands are parsed, because it compares each measure of one hand
        // against the same measure of the other.
        this.fixMeasureMaps();
        
        // The compact tr map takes precedence; the older tracks map is read only when tr is
        // absent.
        Map<String, List<ChordSet1Json>> trackChords = json.tr;
        if (trackChords != null) {
            Iterator<String> ite = trackChords.keySet().iterator();
            while (ite.hasNext()) {
                String key = ite.next();
                List<ChordSet1Json> track = json.tr.get(key);
                // A key that does not parse stays -1, matches neither range below, and its track
                // is skipped.
                int trackNo = -1;
                try {
                    trackNo = Integer.parseInt(key);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                
                // Tracks 1 to 3 go to trackNotes2ByMeasure; track 4, track numbers of 32 or more
                // and anything below 1 are never stored.
                if (trackNo == 1 || trackNo == 2 || trackNo == 3) {
                    for (ChordSet1Json note : track) {
                        note.nd = normalizeDuration(note.nd);
                        note.sd = normalizeDuration(note.sd);
                        
                        SignalGroup sg = this.addTrackNote2(
                                note.sy, 
                                note.m, 
                                trackNo, 
                                note.x,
                                note.y,
                                note.bx,
                                note.nn, 
                                note.nd, 
                                note.sd,
                                note.f
                                );
                        sg.rowA = note.sg;
                    }
                }

                // Tracks 5 to 31 go to trackNotes1ByMeasure.
                if (trackNo > 4 && trackNo < 32) {
                    for (ChordSet1Json note : track) {
                        note.nd = normalizeDuration(note.nd);
                        note.sd = normalizeDuration(note.sd);
                        
                        SignalGroup sg = this.addTrackNote1(
                                note.sy, 
                                note.m, 
                                trackNo, 
                                note.x,
                                note.y,
                                note.bx,
                                note.nn, 
                                note.nd, 
                                note.sd,
                                note.f
                                );
                        sg.rowA = note.sg;
                    }
                }
            }
            
        } else {
            Map<String, List<ChordSetJson>> tracks = json.tracks;
            if (tracks != null) {
                Iterator<String> ite = tracks.keySet().iterator();
                while (ite.hasNext()) {
                    String key = ite.next();
                    List<ChordSetJson> track = json.tracks.get(key);
                    int trackNo = -1;
                    try {
                        trackNo = Integer.parseInt(key);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    
                    if (trackNo == 1 || trackNo == 2 || trackNo == 3) {
                        for (ChordSetJson note : track) {
                            note.note_dur = normalizeDuration(note.note_dur);
                            note.score_dur = normalizeDuration(note.score_dur);
                            
                            SignalGroup sg = this.addTrackNote2(
                                    note.system, 
                                    note.measure, 
                                    trackNo, 
                                    note.element_x,
                                    note.element_y,
                                    note.bar_line_x,
                                    note.note_name, 
                                    note.note_dur, 
                                    note.score_dur,
                                    note.flags
                                    );
                            sg.rowA = note.sg;
                            if (note.mno!=-1) {
                                sg.currentIndex = note.mno;
                            }
                        }
                    }

                    if (trackNo > 4 && trackNo < 32) {
                        for (ChordSetJson note : track) {
                            note.note_dur = normalizeDuration(note.note_dur);
                            note.score_dur = normalizeDuration(note.score_dur);
                            
                            SignalGroup sg = this.addTrackNote1(
                                    note.system, 
                                    note.measure, 
                                    trackNo, 
                                    note.element_x,
                                    note.element_y,
                                    note.bar_line_x,
                                    note.note_name, 
                                    note.note_dur, 
                                    note.score_dur,
                                    note.flags
                                    );
                            sg.rowA = note.sg;
                            if (note.mno!=-1) {
                                sg.currentIndex = note.mno;
                            }
                        }
                    }
                }
            }
        }
        
        // Runs after every hand and track duration has been normalized, so all subdivision flags
        // are final.
        this.computeMinInterval();
        
        // Both spellings of page and system are filled in, so later readers such as countRepeats
        // can use p and s whatever the format.
        if (formatVersion==1) {
            systemCount = json.systems.size();
            for (SystemPageMapJson entry : json.systems) {
                entry.p = entry.page;
                entry.s = entry.system;
                systemPages.append(entry.s, entry);
            }
            
            List<SysAdd> sysAdIndex = json.sys_ad;
            if (sysAdIndex != null) {
                for (SysAdd e : sysAdIndex) {
                    // Each sys in sys_ad must name a system listed above, since get returns null
                    // for an unknown key and the next line would then throw.
                    SystemPageMapJson spm = systemPages.get(e.sys);
                    spm.t = spm.top = e.t;
                    spm.b = spm.bottom = e.b;
                }
            }

            systemHeight = json.sys_h;

            this.handMode = json.hand_mode;
        } else {
            if (formatVersion==2) {
                systemCount = json.sy.size();
                for (SystemPageMapJson entry : json.sy) {
                    entry.page = entry.p;
                    entry.system = entry.s;
                    systemPages.append(entry.system, entry);
                }

                List<SysAdd> sysAdIndex = json.sys_ad;
                if (sysAdIndex != null) {
                    for (SysAdd e : sysAdIndex) {
                        SystemPageMapJson spm = systemPages.get(e.sys);
                        spm.top = spm.t = e.t;
                        spm.bottom = spm.b = e.b;
                    }
                }
                
                systemHeight = json.sys_h;
                this.handMode = json.hm;
            }
        }
        
        String playMode = json.play_mode;
        if (playMode.equals("rhythm") || playMode.equals("notes")||playMode.equals("phrase")) {
        } else if (playMode.equals("solo")) {
        }
        
        if (formatVersion==1) {
            // Only versions 1 and 2 set skipMeasures; for other versions it keeps its current
            // value.
            skipMeasures = json.has_repeat != 0;
        } else {
            if (formatVersion==2) {
                skipMeasures = json.hr != 0;
            }
        }
        
        this.bonus = json.bbonus == 1;
                
        List<Integer> liberalized = json.liberalized;
        if (liberalized != null && !liberalized.isEmpty()) {
            new ArrayList<>(liberalized);
        }
        
        this.startTime = json.start_time;
        
        if (instrument.equals("voice")) {
            new Rect(
                    VoiceLayout.ORIGIN.x,
                    VoiceLayout.ORIGIN.y,
                    VoiceLayout.ORIGIN.x + 1525,
                    VoiceLayout.ORIGIN.y + 240
            );
        } else if (instrument.equals("guitar")) {
            int w = 1525;
            
            new Rect(
                GuitarLayout.ORIGIN.x,
                GuitarLayout.ORIGIN.y,
                GuitarLayout.ORIGIN.x + w,
                GuitarLayout.ORIGIN.y + 292
            );
        }

        // The repeat lists are copied into new ArrayLists, so later changes to them do not touch
        // the parsed JSON lists.
        if (json.r1 != null) {
            repeats1 = new ArrayList<>(json.r1);
        }
        if (json.r2 != null) {
            repeats2 = new ArrayList<>(json.r2);
        }
        
        jumpList = json.jp;
        markList = json.mk;
        
        // Having both jump and mark lists also counts as ornaments, regardless of the note flags.
        if (jumpList!=null && markList!=null) {
            hasOrnaments = true;
        }
        
        this.furigana = json.fur == 1;
        this.beatTimes = json.bt;
        this.requiredVersion = json.vn;
        
        startPosition = json.spg;

        // Bit 8 of these flags is the one read and written by isFlagged and setFlagged.
        flags = json.grsf;
        // trmp is a flat list of key/value pairs; for example [0, 2, 16, -1] stores 0 to 2 and 16
        // to -1. An odd length or a single value leaves transpositions unchanged.
        if (json.trmp != null && json.trmp.size() > 1) {
            int len = json.trmp.size();
            if (len % 2 == 0) {
                transpositions = new SparseArray<>();
                for (int i=0; i<len; i+=2) {
                    int i1 = json.trmp.get(i);
                    int i2 = json.trmp.get(i+1);
                    transpositions.put(i1, i2);
                }
            }
        }
        
        this.staffCount = json.stfs;
        this.chordStaffs = json.cstf;
    }
    
    public int systemHeight;
    
    public int flags;
    
    public boolean isFlagged() {
        // Tests bit 8 of the flags loaded from grsf.
        return (flags & 8) != 0;
    }
    
    public void setFlagged(boolean value) {
        // Sets or clears only bit 8 and keeps the other bits.
        flags = value ? (flags | 8) : (flags & ~8);
    }
    
    public double startTime;
    
    public SPG startPosition;
    
    public PieceData() {
        new Rect(
                MeasureDefaults.DEFAULT_SIZE.x, 
                MeasureDefaults.DEFAULT_SIZE.y, 
                MeasureDefaults.DEFAULT_SIZE.x + 1500, 
                (int)(MeasureDefaults.DEFAULT_SIZE.y + 509.38));
    }
    
    /**
     * Resets each note's scale to 0 first, so notes missing from the map do not keep a value from
     * an earlier accompaniment; matches use the note's primaryKey.
     */
    private void applyTrackMap(List<SignalGroup> notes, Map<String, Double> map) {
        for (int i=0, length=notes.size(); i<length; i++) {
            SignalGroup note = notes.get(i);
            note.scale = 0;
            
            Double dur = map.get(note.primaryKey());
            if (dur != null) {
                note.scale = dur.doubleValue();
            }
        }
    }
    
    /**
     * Swaps six-decimal values for the exact fractions they match, such as 0.333333 for 1/3, and
     * records which subdivisions occur. Values that match no case are returned unchanged. 1.333333
     * and 2.333333 are converted without setting any flag, and 0.666667 sets hasThirds.
     */
    public double normalizeDuration(double dur) {
        if (dur == 0.083333) {
            dur = (1.0 / 12.0);
            hasTwelfths = true;
        } else if (dur == 0.166667) {
            dur = (1.0 / 6.0);
            hasSixths = true;
        } else if (dur == 0.333333) {
            dur = (1.0 / 3.0);
            hasThirds = true;
        } else if (dur == 0.5) {
            hasHalves = true;
        } else if (dur == 0.25) {
            hasQuarters = true;
        } else if (dur == 0.125) {
            hasEighths = true;
        } else if (dur == 0.0625) {
            hasSixteenths = true;
        } else if (dur == 0.666667) {
            hasThirds = true;
            dur = (2.0 / 3.0);
        } else if (dur == 1.333333) {
            dur = (4.0 / 3.0);
        } else if (dur == 2.333333) {
            dur = (7.0 / 3.0);
        }
        return dur;
    }
    
    /**
     * Clears only the subdivision flags; hasChord and hasOrnaments are untouched.
     */
    public void resetFlags() {
        hasHalves = false;
        hasQuarters = false;
        hasEighths = false;
        hasSixteenths = false;
        hasThirds = false;
        hasSixths = false;
        hasTwelfths = false;
    }
    
     /**
      * Appends to a per-track list keyed by trackNo; the measure is kept only inside the
      * SignalGroup, so one track's notes for all measures share a single list in call order.
      */
     public SignalGroup addTrackNote1(
             int system, int measure, int trackNo, 
             int elementX, int elementY, int barLineX, 
             String midiSeq,
             double duration, double scoreDuration,
             int modifiers) {
        SignalGroup sg = new SignalGroup(system, measure, 
                elementX, elementY, barLineX,
                midiSeq,
                duration, scoreDuration, modifiers);
        
        List<SignalGroup> ltest = trackNotes1ByMeasure.get(trackNo);
        
        if (ltest == null) {
            ltest = new ArrayList<>();
            trackNotes1ByMeasure.put(trackNo, ltest);
        }
        
        ltest.add(sg);
        
        return sg;
    }
     
     /**
      * Same as addTrackNote1, but stores into trackNotes2ByMeasure, which load uses for tracks 1
      * to 3.
      */
     public SignalGroup addTrackNote2(int system, int measure, int trackNo, 
                                      int elementX, int elementY, int barLineX, 
                                      String midiSeq,
                                      double duration, double scoreDuration,
                                      int modifiers) {
         SignalGroup sg = new SignalGroup(system, measure, 
                                          elementX, elementY, barLineX,
                                          midiSeq, duration, scoreDuration,
                                          modifiers);
         
         List<SignalGroup> lt = trackNotes2ByMeasure.get(trackNo);
         
         if (lt == null) {
             lt = new ArrayList<>();
             trackNotes2ByMeasure.put(trackNo, lt);
         }
         
         lt.add(sg);
         
         return sg;
     }
     
     /**
      * The same SignalGroup goes into leftNotes and into the per-measure list, so a change made
      * through either one shows in both.
      */
     public SignalGroup addLeftNote(int system, int measure, int elementX, int elementY, int barLineX, String midiSeq, double duration, double scoreDuration, int modifiers) {
         SignalGroup sg = new SignalGroup(system, measure, 
                                          elementX, elementY, barLineX,
                                          midiSeq, duration, scoreDuration, modifiers);
         
         leftNotes.add(sg);
         
         List<SignalGroup> ls = leftNotesByMeasure.get(measure);
         if (ls == null) {
             ls = new LinkedList<>();
             leftNotesByMeasure.put(measure, ls);
         }
         ls.add(sg);
         return sg;
     }
     
    /**
     * Mirrors addLeftNote for the right hand; measureLength, getStartTick and buildMeasureIndex
     * prefer the map this fills.
     */
    public SignalGroup addRightNote(
            int system, int measure, 
            int elementX, int elementY, int barLineX, 
            String midiSeq, double duration, double scoreDuration, int modifiers) {
        SignalGroup sg = new SignalGroup(system, measure,
                                         elementX, elementY, barLineX,
                                         midiSeq, duration, scoreDuration,
                                         modifiers);
        
        rightNotes.add(sg);
        
        List<SignalGroup> ls = rightNotesByMeasure.get(measure);
        if (ls == null) {
            ls = new LinkedList<>();
            rightNotesByMeasure.put(measure, ls);
        }
        ls.add(sg);
        
        return sg;
    }
    
    /**
     * Runs in both directions: left measures are matched against right ones, and then right
     * against left, so the second pass sees durations the first pass changed.
     */
    public void fixMeasureMaps() {
        SparseArray<List<SignalGroup>> firstNotesByMeasure;
        SparseArray<List<SignalGroup>> secondNotesByMeasure;
        
        firstNotesByMeasure = leftNotesByMeasure;
        secondNotesByMeasure = rightNotesByMeasure;
        
        fixSingleNotes(firstNotesByMeasure, secondNotesByMeasure);
        fixSingleNotes(secondNotesByMeasure, firstNotesByMeasure);
    }
    
    /**
     * When a measure has exactly one group and its label is "N", that group takes the duration of
     * the first group of the other hand in the same measure. Example: left measure 5 holds one "N"
     * group and right measure 5 starts with a group of duration 0.5, so the left group becomes
     * 0.5. If the other hand has no notes in that measure, nothing changes.
     */
    private static void fixSingleNotes(SparseArray<List<SignalGroup>> firstNotesByMeasure, SparseArray<List<SignalGroup>> secondNotesByMeasure) {
        for (int i=0; i<firstNotesByMeasure.size(); ++i) {
            int measure = firstNotesByMeasure.keyAt(i);
            List<SignalGroup> notes = firstNotesByMeasure.valueAt(i);
            if (notes.size() == 1) {
                SignalGroup sg = notes.get(0);
                if (sg.label.equals("N")) {
                    List<SignalGroup> secondNotes = secondNotesByMeasure.get(measure);
                    if (secondNotes != null && secondNotes.size() > 0) {
                        notes.get(0).duration = secondNotes.get(0).duration;
                    }
                }
            }
        }
    }
    
    /**
     * index counts from the list as load left it, including any default entry inserted at 0. If
     * t_ch is null, note scales are left untouched; otherwise every right and left hand note is
     * rescaled from the k to t pairs, and track notes are never changed.
     */
    public void applyAccompaniment(int index) {
        BZ bi = this.accompaniments.get(index);
        
        HashMap<String, Double> map = new HashMap<>();
        
        if (bi.t_ch != null) {
            for (int i = 0, length = bi.t_ch.size(); i < length; ++i) {
                T_Ch tc = bi.t_ch.get(i);
                map.put(tc.k, tc.t);
            }
            
            applyTrackMap(rightNotes, map);
            applyTrackMap(leftNotes, map);
        }
    }
    
    /**
     * Returns the 1-based position of the given system among consecutive systems on its page.
     * Example: systems 0 and 1 on page 1 and system 2 on page 2 give countRepeats(1, 1) = 2 and
     * countRepeats(2, 2) = 1. If nothing matches, it returns the count for the last run of
     * systems.
     */
    public int countRepeats(int system, int page) {
        int pm = -1;
        int count = 1;
        
        for (int i=0, length=systemPages.size(); i<length; i++) {
            SystemPageMapJson mapJson = systemPages.valueAt(i);
            if (pm != mapJson.p) {
                count = 1;
            } else {
                ++count;
            }
            
            if (mapJson.s == system && mapJson.p == page) {
                break;
            }
            pm = mapJson.p;
        }
        
        return count;
    }
    
    /**
     * Orders by bookId and then by pieceId, using the difference of the two values; a
     * non-PieceData argument fails the cast.
     */
    @Override
    public int compareTo(Object o) {
        PieceData d = (PieceData) o;
        
        if (this.bookId != d.bookId) {
            return this.bookId - d.bookId;
        }
        
        return this.pieceId - d.pieceId;
    }
    
    /**
     * Uses the right hand's map unless it has no measures at all. A measure with no notes falls
     * back to the time signature, with a beat of 0.5 for a denominator of 8 and 1.0 otherwise, so
     * 6/8 and 3/4 both give 3.0. Otherwise it returns the sum of the groups' level values.
     */
    public double measureLength(int measure) {
        SparseArray<List<SignalGroup>> dm = rightNotesByMeasure;
        
        if (rightNotesByMeasure.size() == 0) {
            dm = leftNotesByMeasure;
        }
        
        List<SignalGroup> notes = dm.get(measure);
        if (notes == null) {
            double beatLength = 1.0;
            
            if (beatDenominator == 8) {
                beatLength = 0.5;
            }
            
            return beatLength * beatNumerator;
        }
        
        double length = 0.0;
        for (int i=0,count=notes.size(); i<count; ++i) {
            SignalGroup sg = notes.get(i);
            length += sg.level;
        }
        
        return length;
    }
    
    /**
     * Returns startIndex of the first right-hand group in the measure, falls back to the left hand
     * when the right has none there, and returns 0 when neither hand has notes in it.
     */
    public int getStartTick(int currentMeasure) {
        SparseArray<List<SignalGroup>> notesByMeasure = rightNotesByMeasure;

        List<SignalGroup> currentNotes;
        
        if (notesByMeasure==null || (currentNotes = notesByMeasure.get(currentMeasure))==null || currentNotes.size()<=0) {
            notesByMeasure = leftNotesByMeasure;
            if (notesByMeasure == null) {
                return 0;
            }
            if ((currentNotes = notesByMeasure.get(currentMeasure))==null || currentNotes.size()<=0) {
                return 0;
            }
        }
        
        SignalGroup sg = currentNotes.get(0);
        return sg.startIndex;
    }
    
    /**
     * Compares how many measure keys each hand's map holds and returns the larger count.
     */
    public int getMaxVoiceCount() {
        int count1 = 0;
        if (rightNotesByMeasure != null) {
            count1 = rightNotesByMeasure.size();
        }
        
        int count2 = 0;
        if (leftNotesByMeasure != null) {
            count2 = leftNotesByMeasure.size();
        }
        
        if (count1 >= count2) {
            return count1;
        } else {
            return count2;
        }
    }
    
    // last measure index from startPos on whose start tick is not after tick
    public int findIndexBefore(int tick, int startPos) {
        // Walks consecutive indexes from startPos and stops at the first index with no tick, since
        // -1 is the missing-key default. Example: ticks {0:0, 1:1920, 2:3840} with tick 2000 and
        // startPos 0 return 1. If startPos has no tick, or its tick is later than the one given,
        // startPos itself is returned.
        int index = tickByIndex.get(startPos, -1);
        int matchedIndex = startPos;
        
        while (index != -1 && index <= tick) {
            matchedIndex = startPos;
            ++startPos;
            
            index = tickByIndex.get(startPos, -1);
        }
        
        return matchedIndex;
    }
    
    /**
     * Rebuilds the three maps from the first group of each measure: the right hand first, then the
     * left hand adding only keys that are still missing, so the right hand wins any disagreement.
     * A tick is recorded only when columnIndex and rowB are both set and columnIndex is not below
     * rowB; for example, 3840 and 0 give tick 3840.
     */
    public void buildMeasureIndex() {
        measureNumbers.clear();
        indexByTick.clear();
        tickByIndex.clear();
        
        // process computed rightNotesByMeasure
        SparseArray<List<SignalGroup>> dataSet = rightNotesByMeasure;
        
        if (dataSet != null) {
            for (int i=0, length=dataSet.size(); i<length; i++) {
                int index = dataSet.keyAt(i);
                List<SignalGroup> notes = dataSet.valueAt(i);
                if (notes.size() > 0) {
                    SignalGroup sg = notes.get(0);
                    if (sg.currentIndex != -1) {
                        measureNumbers.put(index, sg.currentIndex);
                    }
                    if (sg.columnIndex != -1 && sg.rowB != -1 && sg.columnIndex >= sg.rowB) {
                        int tick = sg.columnIndex - sg.rowB;
                        indexByTick.put(tick, index);
                        tickByIndex.put(index, tick);
                    }
                }
            }
        }
        
        // process computed leftNotesByMeasure, filling in entries not yet present
        dataSet = leftNotesByMeasure;
        
        if (dataSet != null) {
            for (int i=0, length=dataSet.size(); i<length; i++) {
                int index = dataSet.keyAt(i);
                List<SignalGroup> notes = dataSet.valueAt(i);
                if (notes.size() > 0) {
                    SignalGroup sg = notes.get(0);
                    if (sg.currentIndex != -1) {
                        if (measureNumbers.indexOfKey(index) >= 0) {
                            if (measureNumbers.get(index) != sg.currentIndex) {
                                String message = "Mismatch measure no by measure index between hands in meausre: " + index;
                            }
                        } else {
                            measureNumbers.put(index, sg.currentIndex);
                        }
                    }
                    
                    if (sg.columnIndex != -1 && sg.rowB != -1 && sg.columnIndex >= sg.rowB) {
                        int tick = sg.columnIndex - sg.rowB;
                        
                        if (indexByTick.indexOfKey(tick) >= 0) {
                            if (indexByTick.get(tick) != index) {
                                String message = "Mismatch measure index by tick between hands in meausre: " + index;
                            }
                        } else {
                            indexByTick.put(tick, index);
                        }
                        
                        if (tickByIndex.indexOfKey(index) >= 0) {
                            if (tickByIndex.get(index) != tick) {
                                String message = "Mismatch measure tick by index between hands in meausre: " + index;
                            }
                        } else {
                            tickByIndex.put(index, tick);
                        }
                    }
                }
            }
        }

    }

    /**
     * 从json字符串生成PieceData对象。
     * @param json
     * @return 异常（如乱数据）返回false，否则返回true。
     */
    public boolean parseJson(String json) {
        try {
            Gson gson = new GsonBuilder().create();
            PieceInfoJson piece = gson.fromJson(json, PieceInfoJson.class);
            load(piece);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return false;
    }
    
    /**
     * Only the note lists and their maps are emptied; systemPages, the measure index maps and
     * accompaniments are left as they are.
     */
    public void clearNotes() {
        rightNotes.clear();
        leftNotes.clear();
        
        trackNotes2ByMeasure.clear();
        trackNotes1ByMeasure.clear();
        
        rightNotesByMeasure.clear();
        leftNotesByMeasure.clear();
    }
    
    /**
     * Reads the size reported by available() with a single read call and decodes the bytes with
     * the platform default charset. Only an IOException returns false; exceptions from Gson or
     * load reach the caller.
     */
    public boolean loadFile(String absolutePath) {
        try {
            InputStream stream = new FileInputStream(absolutePath);
            byte[] buffer;
            try {
                int length = stream.available();
                buffer = new byte[length];
                stream.read(buffer);
            } finally {
                stream.close();
            }
            String json = new String(buffer);
            
            Gson gson = new GsonBuilder().create();
            PieceInfoJson piece = gson.fromJson(json, PieceInfoJson.class);
            load(piece);
            
        } catch (IOException e) {
            e.printStackTrace();
            
            return false;
        }
        return true;
    }
}
