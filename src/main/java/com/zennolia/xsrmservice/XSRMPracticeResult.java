/*
 * Mutable record of one practice outcome: ids, timing, recording path, accuracy and score fields,
 * task range and progress, per-item rm entries and an untyped extra payload.
 */
package com.zennolia.xsrmservice;

import com.zennolia.xsrmservice.json.RM;

import java.util.List;

public class XSRMPracticeResult implements Cloneable {
    public int    error;
    public long   m_Id;
    public boolean all_finished;

    public long   start_time;
    public long   end_time;
    public String recording_path;
    public String message;
    public List<RM> rm;

    public int pitch_accuracy = 0;
    public int beat_accuracy = 0;
    public int play_mode;
    public int piece_id;
    public int book_id;
    public int phrase_index;
    public int subsection;

    public int continuity;
    public int completeness;
    public double total_score = 0;
    public int total_devi = 0;

    public int total_count;
    public int    start_index = -1;
    public int    end_index = -1;
    public int    hand_mode;
    public long   taskId;
    public Object extraData;
    public boolean has_selection;
    public int practiced_count;
    /**
     * total_count starts at 1 and taskId at -1; start_index and end_index default to -1 through
     * their initializers, and other numbers default to 0.
     */
    public XSRMPracticeResult() {
        this.total_count = 1;
        this.taskId = -1;
    }

    /**
     * Object.clone copies fields shallowly, so the copy shares the rm list and the extraData
     * object with the original.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
