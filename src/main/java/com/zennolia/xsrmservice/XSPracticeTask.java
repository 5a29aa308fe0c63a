/*
 * Mutable description of a practice task: index range, hand mode, selection flag, passing score,
 * progress counts and three text fields.
 */
package com.zennolia.xsrmservice;

public class XSPracticeTask {
    public int    start_index;
    public int    end_index;
    public int    total_count;
    public int    practiced_count;
    public int    hand_mode;
    public boolean has_selection;
    public long   task_id;
    public int    passingScore;
    public String m_Text1;
    public String m_Text2;
    public String m_Text3;

    /**
     * Defaults are one required run, task_id -1 and passingScore 60.
     */
    public XSPracticeTask() {
        total_count = 1;
        task_id = -1;
        passingScore = 60;
    }

    /**
     * True once practiced_count reaches total_count: with the default of 1 it is true after one
     * run, and total_count 0 makes it true at once.
     */
    public boolean isFinished() {
        return practiced_count >= total_count;
    }
}
