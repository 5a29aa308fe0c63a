/*
 * Turns audio frames into note segments and hands finished segments to a TrackListener. addFrame
 * loads each frame's spectrum into the PitchDetector, takes the strongest candidates and wraps
 * them with the frame's metadata in a Marker. In direct mode the marker goes to the NoteSegmenter,
 * and each NoteCache it returns becomes current. mergeTracks then compares current with the
 * previously accepted cache, pins or decays notes in both, may fold current into previous, and
 * passes the replaced cache to onSegmentReady. The fields current, previous and activeKeys carry
 * state from one frame to the next until reset, release or flushPending clears them.
 */
package com.zennolia.xsrmservice.pitch;

import android.util.SparseArray;

import com.zennolia.xsrmservice.pitch2.DefaultToneConfig;
import com.zennolia.xsrmservice.pitch2.NoteSegmenter;
import com.zennolia.xsrmservice.pitch2.NoteTable;
import com.zennolia.xsrmservice.pitch2.PitchDetector;
import com.zennolia.xsrmservice.pitch2.PitchDetector.Candidate;
import com.zennolia.xsrmservice.pitch2.ToneConfig;
import com.zennolia.xsrmservice.recording.Frame;
import com.zennolia.xsrmservice.recording.Tuning;
import com.zennolia.xsrmservice.route.ChartBuilder;
import com.zennolia.xsrmservice.route.Marker;
import com.zennolia.xsrmservice.route.NoteCache;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/** Orchestrates pitch detection, note segmentation, and track merging. */
public class PitchTracker {

    private TrackListener listener;
    private NoteTable synth;
    private ToneConfig clock;
    private PitchDetector analyzer;
    /**
     * Keys of the last marker that had notes, passed to detectPitches on the next frame; null
     * after a frame without notes or after any reset.
     */
    private Set<Integer> activeKeys = null;
    private NoteCache current = null;
    /**
     * previous is the last accepted cache, which is handed to the listener once a newer cache
     * replaces it; current is the cache now being merged.
     */
    public NoteCache previous = null;

    private NoteSegmenter history = new NoteSegmenter();
	/**
	 * Set when mergeTracks accepts a segment without a jump, and cleared only by resume.
	 */
	private boolean pending = false;
	/**
	 * Up to 10 candidates are taken per frame when true, otherwise 1.
	 */
	private boolean fullSearch = true;
	/**
	 * When false, each marker goes straight to onTrackReady and no segmenting or merging happens.
	 */
	private boolean directMode = true;
	/**
	 * A pinned note in a short cache must reach this strength in at least one segment, or it is
	 * unpinned.
	 */
	private double threshold = Tuning.strengthThreshold *  1000.0d;

    /** Feeds one frame to the detector and, if notes are found, builds a marker from it. */
    public boolean addFrame(Frame frame, int state, Frame extra) {
        long startTime = frame.timestamp;
        double rms = frame.level;
        analyzer.loadSpectrum(frame.samples);
        // Detection is given the previous frame's keys, which chains each frame to the last one
        // that had notes.
        int numKeys = analyzer.detectPitches(activeKeys);

        ArrayList<Integer> indices = null;
        SparseArray<Candidate> entries = null;
        if (numKeys > 0) {
            int limit = fullSearch ? 10 : 1;
            indices = new ArrayList<Integer>();
            entries = analyzer.takeTopCandidates(limit, indices);
            // numKeys is reset to the number of candidates actually taken, so the next check
            // reflects what the marker will hold.
            numKeys = entries.size();
        }

        if (numKeys > 0) {
            Marker marker = new Marker();
            marker.indices = indices;
            marker.keys = new HashSet<Integer>(indices);
            marker.entries = entries;
            marker.start = startTime;
            marker.weight = rms;
            marker.hidden = frame.isPeak;
            marker.locked = frame.isVoiced;
            marker.state = state;
            marker.frame = frame.duration;
            marker.sub = frame.count;
            marker.kind = frame.maxValue;
            marker.ratio = analyzer.getHighFrequencyContent();
            marker.count = analyzer.getPeakCount();

            if (!directMode) {
                listener.onTrackReady(marker);
            } else {
                // Updated before processing, so the next frame uses these keys even if processing
                // throws.
                activeKeys = marker.keys;
                try {
                    // A non-null result means the segmenter has a cache ready; any exception is
                    // printed and the frame still returns true.
                    NoteCache result = history.process(marker, 48000);
                    if (result != null) {
                        current = result;
                        mergeTracks();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return true;
        }

        activeKeys = null;
        return false;
    }

	
    /** Resets all pipeline state to initial values. */
    public void reset() {
        // Clears the keys, the segmenter and both caches; pending, fullSearch and directMode keep
        // their values.
        activeKeys = null;
        history.reset();
        current = null;
        previous = null;
    }

    /** Releases accumulated state. */
    public void release() {
        activeKeys = null;
        history.reset();
        current = null;
        previous = null;
    }
	
	/**
	 * Reconciles the new cache in current with previous, then either makes current the new
	 * previous or reverts current to previous. Returns at once when nothing new arrived.
	 */
	private void mergeTracks() {
	   if (current == previous) {
	        return;
		}
		
		current.trimNoteCache();
		
		boolean hasMergedLowTracks = false;
		
		// With no earlier cache, emitSegment pins notes; it returns false for fewer than 3
		// segments, which later reverts current to null.
		if (previous == null) {
            hasMergedLowTracks = emitSegment(current);
        } else {
			
			// With fewer than 2 segments the pin pass is skipped, hasMergedLowTracks stays false
			// and current reverts to previous.
			if (current.segments.size() >= 2) {
				
				Marker firstCurrentTrack = current.segments.get(0);
				
				Marker lastPrevTrack = previous.segments.get(0);

				if (current.segments.size() <= 3) {
					// With 2 or 3 segments, current is folded into previous when both first
					// markers are hidden, the earlier one locked, and its kind more than three
					// times the new one's (e.g. 10 against 3, since 10 > 9).
					if (firstCurrentTrack.hidden && lastPrevTrack.locked && lastPrevTrack.hidden && lastPrevTrack.kind > firstCurrentTrack.kind * 3) {
						
						previous.mergeFrom(current);
					}
				} else if (previous.segments.size() > 3) {
					
					long gapT = Marker.compare(firstCurrentTrack, previous.segments.get(previous.segments.size() - 1));
					
					// When both caches are long and close, the previous tail markers that match
					// current's first marker are moved to the head of current.
					if (gapT <= 48) {
						int c = previous.countRecentMatches(firstCurrentTrack, 48);
												
						while (c > 0) {
							
							Marker tr = previous.removeLastSegment();
							
							current.segments.add(0, tr);
				            
				            // Each moved marker becomes the new first segment, so lowerBound
				            // follows its start; only notes whose count is already positive are
				            // incremented, and maxCount follows the largest.
				            current.lowerBound = tr.start;
							
							boolean changed = false;
							
							int sz = tr.indices.size();
							for (int i = 0; i < sz; i++) {
								int idx = tr.indices.get(i);
								int count = current.noteCounts.get(idx);
								
								if (count > 0) {
									count++;
									current.noteCounts.put(idx, count);
									if (count > current.maxCount) {
										current.maxCount = count;
									}
									changed = true;
								}
							}
							if (changed) {
								current.trimNoteCache();
							}
							
							c--;
						}
					}
				} else {
					
					// Here current has more than 3 segments but previous has at most 3: merge when
					// the lowerBounds are under 200 apart and the kind condition holds.
					if (lastPrevTrack.locked && lastPrevTrack.hidden) {
						long timeGap = (current.lowerBound - previous.lowerBound);
						
						if (timeGap < 200 && firstCurrentTrack.hidden && lastPrevTrack.kind > firstCurrentTrack.kind) {
							previous.mergeFrom(current);
						}
					}
				}
				
			int currSize = current.segments.size();
			
			
			if (currSize != 0) {
				Marker firstTr = current.segments.get(0);
				
				ArrayList<Marker> earlyTracks = new ArrayList<Marker>();
				
				
				int pSize = previous.segments.size();
				
				// Walks previous backwards and stops at the first marker too far from current's
				// first; inserting at index 0 keeps earlyTracks in time order.
				for (int t = pSize-1; t >= 0; t--) {
					Marker tr = previous.segments.get(t);
					long timeDiff = Marker.compare(firstTr, tr);
					if (timeDiff > 128 * 48) {
						break;
					}
					earlyTracks.add(0, tr);
				}
				
				
				
				int pSize2 = earlyTracks.size();
				
				// Nothing in previous is close enough, so current is handled as if it were the
				// first cache.
				if (pSize2 == 0) {
					hasMergedLowTracks = emitSegment(current);
				} else {
					HashSet<Integer> keysToAdd = new HashSet<>();
					HashSet<Integer> keysToRemove = new HashSet<>();
					HashSet<Integer> visited = new HashSet<>();
					
					// Number of leading current markers examined: 1 up to 4 segments, 2 for 5–6, 3
					// for 7–10, 4 above 10; e.g. 8 segments give 3.
					int depth = 1;
					
					if (currSize > 10) {
						depth = 4;
					} else if (currSize > 6) {
						depth = 3;
					} else if (currSize > 4) {
						depth = 2;
					}
					
					Marker currTr = null; 
					Marker pTr2 = null; 
					Marker nTr = null;
					
					// Compare the first few current markers with the markers just before them
					for (int t = 0; t < depth; t++) {
						if (currTr != null) {
							// The marker examined last becomes the predecessor for the next one,
							// so later markers are compared against current markers too.
							earlyTracks.add(currTr);
						}
						
						
						int prevCount = earlyTracks.size();
						
						currTr = current.segments.get(t);
						pTr2 = earlyTracks.get(prevCount - 1);
						nTr = current.segments.get(t + 1);
						Marker pTr3 = null;
						if (prevCount > 1) {
							pTr3 = earlyTracks.get(prevCount - 2);
						}
						
						int sz = currTr.indices.size();
					for (int i = 0; i < sz; i++) {
						int idx = currTr.indices.get(i);

						// Each note index is decided once, at its first appearance among the
						// examined markers.
						if (!visited.contains(idx)) {
							visited.add(idx);

							Candidate cCand = currTr.entries.get(idx);
							Candidate pCand2 = pTr2.entries.get(idx);
							Candidate nCand = nTr.entries.get(idx);
							Candidate pCand3 = null;
							if (pTr3 != null) {
								pCand3 = pTr3.entries.get(idx);
							}
							
							// With depth 1, a note absent from both neighbours is left undecided.
							if (depth == 1 && pCand2 == null && nCand == null) {
								continue;
							}
							
							boolean addPeak = false;
							boolean removePeak = false;

							// A note is pinned when it is new and continues, rises over an older
							// predecessor, rises more than 10% over its predecessor (1.2 against
							// 1.0 qualifies, since 1.2 > 1.10), or shows a falling trend in
							// previous; otherwise it is marked for removal.
							if (pCand2 == null) {
								if (pCand3 == null) {
									if (nCand != null || (current.noteCounts.indexOfKey(idx) >= 0 && !current.pinnedNotes.contains(idx) && ChartBuilder.hasPeakAhead(current.segments, idx, pSize2))) {
										current.pinnedNotes.add(idx);
										addPeak = true;
									}
								} else if (pCand3.strength >= cCand.strength) {
									if (ChartBuilder.hasFallingTrend(previous.segments, idx, pSize2)) {
										current.pinnedNotes.add(idx);
										addPeak = true;
									} else {
										removePeak = true;
									}
								} else if (pCand3.strength < cCand.strength) {
									current.pinnedNotes.add(idx);
									addPeak = true;
								}
							} else {
								if (!(cCand.strength <= pCand2.strength * 1.10d)) {
									if (nCand != null || (current.noteCounts.indexOfKey(idx) >= 0 && !current.pinnedNotes.contains(idx) && ChartBuilder.hasPeakAhead(current.segments, idx, pSize2))) {
										current.pinnedNotes.add(idx);
										addPeak = true;
									}
								} else if (ChartBuilder.hasFallingTrend(previous.segments, idx, pSize2)) {
									current.pinnedNotes.add(idx);
									addPeak = true;
								} else {
									removePeak = true;
								}
							}
							
							// An index already in keysToAdd is never reconsidered, a repeated
							// removal is skipped, and an add cancels an earlier removal.
							if (addPeak || removePeak) {
								if (!keysToAdd.contains(idx)) {
									if (addPeak) {
										keysToRemove.remove(idx);
									} else if (keysToRemove.contains(idx)) {
										continue;
									}									
								} else {
									continue;
								}
								
								if (addPeak) {
									addHarmonics(idx, keysToAdd, keysToRemove, null);
								}
								if (removePeak) {
									addHarmonics(idx, keysToRemove, keysToAdd, current);
								}
							}
							
						}					
					}
				}
					
					
					
					// Decay the collected notes in both caches
					if (keysToAdd.size() != 0) {
						// Added keys are decayed in previous and removed keys in current, with
						// different flags.
						previous.decayNotes(keysToAdd, true);
					}
					if (keysToRemove.size() != 0) {
						current.decayNotes(keysToRemove, false);
					}
					
					
						
					boolean foundEarly = false;
					// Notes from the nearby earlier markers that neither cache pins lose one count
					// in previous per occurrence, never dropping below zero.
					for (int t = 0; t < pSize2; t++) {
						Marker tr = earlyTracks.get(t);
						
						int sz = tr.indices.size();
						for (int i = 0; i < sz; i++) {
							int idx = tr.indices.get(i);
							
							if (!previous.pinnedNotes.contains(idx) && !current.pinnedNotes.contains(idx)) {
								boolean changed = false;
								int cnt = previous.noteCounts.get(idx);
								if (cnt > 0) {
									cnt--;
									previous.noteCounts.put(idx, cnt);
									changed = true;
								}
															
								foundEarly = foundEarly || changed;
							}
						}
					}
					
					if (foundEarly) {
						previous.trimNoteCache();
					}
					
					visited.clear();
					{	
						// In a short cache with fewer than 3 pins, notes never reaching threshold
						// strength in any segment are unpinned; visited is reused to collect them.
						if (current.pinnedNotes.size() < 3 && current.segments.size () < 5) {
							Iterator<Integer> iter = current.pinnedNotes.iterator();
							while (iter.hasNext()) {
								int idx = iter.next();
								
								double maxVal = 0;
								
								int sz = current.segments.size();
								for (int t = 0; t < sz; t++) {
									Marker tr = current.segments.get(t);
									Candidate cand = tr.entries.get(idx);
									if (cand != null) {
										if (cand.strength > maxVal) {
											maxVal = cand.strength;
										}
									}
								}
								
								if (maxVal < threshold) {
									visited.add(idx);
								}
							}
						}
						
						current.pinnedNotes.removeAll(visited);
						// When pins remain, the notes are rebuilt against previous; when this
						// leaves no note ids, or no pins remain, current is folded into previous.
						if (current.pinnedNotes.size() != 0) {
							current.refreshNotes(previous.segments);
							
							if (clock != null && clock.isEnabled()) {
								int sz = current.noteIds.size();
							}
							
							if (current.noteIds.size() == 0) {
								previous.mergeFrom(current);
							}
						} else {
							previous.mergeFrom(current);
						}
						
						
						// A cache whose minCount is 1 and that starts less than 100 after the end
						// of previous is also folded in when the two are compatible.
						if (previous.segments.size() > 0 && current.minCount == 1 && current.segments.size() > 0) {
							Marker tStart =  current.segments.get(0);
							Marker pEnd = previous.segments.get(previous.segments.size() - 1);
							
							long gap = tStart.start - pEnd.start;
							
							if (gap < 100 &&  previous.isCompatibleWith(current)) {
								previous.mergeFrom(current);
							}
						}
						// Set whenever the pin pass ran, whether or not current was folded in.
						hasMergedLowTracks = true;
					}
				}
			}
		}
 }
			
	
		// Reverting to previous drops the new cache from further handling.
		if (current.segments.size() == 0 || (!hasMergedLowTracks)) {
			current = previous;
		} else {
		
			boolean jump = false;
			int sz = current.noteIds.size();
			
			if (sz > 1) {
	
				int lastId = current.noteIds.get(0);
				// Count consecutive note steps and pitch offsets that are not whole semitones
				int lastIdx = lastId;
	
				// log10 of the frequency ratio times 12 over log10(2) gives the ratio in
				// semitones, shifted by a fixed constant.
				double lastPitchDeviation = Math.log10(current.weights.get(lastIdx) / synth.getBaseFrequency()) * 12.0 / 0.3010299956639812 + 39.5;
	
				int sliding = 0;
	
				int consecutive = 0;	
				// Counts ids that are one above the id before them, and pitches whose offset from
				// the first id's pitch has a fractional part above 0.4; e.g. an offset of 2.5
				// counts, while a negative offset never does, since the cast truncates toward
				// zero.
				for (int i = 1; i < sz; i++) {
					int id = current.noteIds.get(i);
	
					if (id == lastIdx + 1) {
						consecutive++;
					}
	
					{
						double pitchDeviation = Math.log10(current.weights.get(id) / synth.getBaseFrequency()) * 12.0 / 0.3010299956639812 + 39.5;
						double off = pitchDeviation - lastPitchDeviation;
						if (off - ((int)off) > 0.4) {
							sliding ++;
						}
					}
	
					lastIdx = id;
				}
				// Only caches with more than 10 note ids can be treated as a jump.
				if (sz > 10 && (consecutive >= 3 || sliding > 4)) {
					jump = true;
				}
			}
	
	
			if (jump) {		
				current.getClass();		
				listener.onReset();		
			} else if (!pending) {
				pending = true;	
			}
	
			// A cache spanning a positive range replaces previous; the replaced cache gets the
			// distance between the two lowerBounds as its offset (1000 and 1500 give 500) and goes
			// to the listener.
			if (current.upperBound > current.lowerBound) {
				if (previous != null) {
					previous.offset = current.lowerBound - previous.lowerBound;
					NoteCache finished = previous;
					previous = current;
					listener.onSegmentReady(finished);
				} else {
					previous = current;
				}
				
	
			} else if (previous != null) {
				// A cache with no positive range only extends the end of previous.
				if (current.upperBound > previous.upperBound) {
					
					previous.upperBound = current.upperBound;
				}
			}
		}
	}
		
    /**
     * The note table is built from a fixed reference, and the detector is given its base frequency
     * and shares the same ToneConfig.
     */
    public PitchTracker(TrackListener listener, int sampleRate) {
        super();
        new ArrayList<>();
        this.listener = listener;
        this.synth = new NoteTable();
        this.clock = new DefaultToneConfig();
        this.analyzer = new PitchDetector(sampleRate, this.clock);
        synth.setReference(261.62);
        synth.buildTable();

        this.analyzer.setReferenceFreq(synth.getBaseFrequency());
    }

    /**
     * Puts the note shifted by each grid step into keysToAdd unless that key is in keysToRemove;
     * when a cache is given, only keys already counted in that cache are added.
     */
    private static void addHarmonics(int note, Set<Integer> keysToAdd, Set<Integer> keysToRemove, NoteCache cache) {
        for (int i = 0; i < ChartBuilder.cumulativeGridSteps.length; i++) {
            int offset = ChartBuilder.cumulativeGridSteps[i];
            int newNote = note + offset;
            if (!keysToRemove.contains(newNote) && (cache == null || cache.noteCounts.indexOfKey(newNote) >= 0)) {
                keysToAdd.add(newNote);
            }   
        }
    }

	
    /**
     * Returns false and changes nothing for fewer than 3 segments. Otherwise it examines the first
     * 2 markers, or 3 when there are more than 6 segments, pins unpinned notes that have a peak
     * ahead and decays the rest, then rebuilds the note list and returns true.
     */
    private boolean emitSegment(NoteCache cache) {
	if (cache.segments.size() < 3) {
			return false;
		}
		
		int sz = cache.segments.size();
		int depth = 2;
		if (cache.segments.size() > 6) {
			depth = 3;
		}
		
		HashSet<Integer> toDecay = new HashSet<>();
		
		for (int t = 0; t < depth; t++) {
			Marker tr = cache.segments.get(t);
			
			sz = tr.indices.size();
			for (int i = 0; i < sz; i++) {
				int idx = tr.indices.get(i);
				
				if (!cache.pinnedNotes.contains(idx)) {
					if (ChartBuilder.hasPeakAhead(cache.segments, idx, 3)) {
						cache.pinnedNotes.add(idx);
					} else {
						toDecay.add(idx);
					}					
				}
			}
		}
		
		if (toDecay.size() != 0) {
			cache.decayNotes(toDecay, false);
		}
		
		cache.refreshNotes((List<Marker>) null);
		
		if (clock != null) {
			clock.isEnabled();
		}
		
		
		return true;
    }
	
	public long getDelay(long currentTime) {
		NoteCache cache = history.getSession();
		if (cache != null) {
			// Time since the end of the segmenter's session cache, or 0 with no session.
			return currentTime - cache.upperBound;
		}
		return 0;
	}
	
    public void setOffset(int offset) {
        // Shifts the segmenter session and the current cache by the same offset.
        history.updateSession(offset);
        if (current != null) {
            current.shiftIndices(offset);
        }
    }

    public void resume() {
		// Allows the next accepted segment to set pending again.
		pending = false;
	}
	
    public void clearKeys() {
        // The next frame's detection is given null keys.
        activeKeys = null;
    }
	
    // Merges and hands over the session's last segment, then clears all state
	public void flushPending() {
        // The session cache is merged as if it had just been produced, and whatever current holds
        // afterwards, which may be the older previous, is handed over; all state is cleared either
        // way.
        NoteCache cache = history.getSession();
		if (cache != null && cache != previous) {
			current = cache;
			mergeTracks();
			
			if (current != null) {
				previous = current;
				listener.onSegmentReady(previous);
			}
		}
		history.reset();
		previous = null;
		current = null;
	}
	
	public ToneConfig getClock() {
		return clock;
	}
	
	public boolean hasPending() {
        // True while the segmenter holds pending markers or either cache is set.
        return history.getPendingCount() > 0 || previous != null || current != null;
	}
	
	public void trimHistory() {
        // Delegates to the segmenter's clearLast.
        history.clearLast();
	}
	
	
}
