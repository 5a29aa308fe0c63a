/*
 * Holds a piece's settings and note data under two naming schemes: descriptive names such as tempo
 * and beat_numerator, and short names such as t and bn. The constructor gives several short fields
 * the same defaults as long ones. For example, tempo and t are both 96, pages and p are both 1,
 * and beat_numerator, beat_denominator, bn and bdn are all 4. bz is the only collection created,
 * as an empty list; every other list and map starts null.
 */
package com.zennolia.xsrmservice.json;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 乐谱片段信息JSON类
 */
public class PieceInfoJson {

    // 版本信息
    public int v;
    public int jv;

    // 基本信息
    public int book_id;
    public int piece_id;
    public int pages;
    /**
     * Not set by the constructor, so it stays 0.0.
     */
    public double start_time;
    public double tempo;
    public double min_interval;
    public int max_note_num;
    public int min_note_num;
    public int beat_numerator;
    public int beat_denominator;
    public int support_listen;

    // 和弦数据
    public List<ChordSetJson> right_hand_notes;
    public List<ChordSetJson> left_hand_notes;
    /**
     * Uses the same String keys as tr, but tracks holds ChordSetJson lists and tr holds
     * ChordSet1Json lists.
     */
    public Map<String, List<ChordSetJson>> tracks;

    // 演奏相关
    public int has_repeat;
    public List<Integer> r1;
    public List<Integer> r2;
    public String no_repeat_mode;
    public List<SystemPageMapJson> systems;
    /**
     * Left null by the constructor; an SPG built with its own constructor holds -1 in both fields.
     */
    public SPG spg;
    public int hand_mode;
    public int fur;
    public List<Integer> trmp;
    public List<Integer> jp;
    public List<Integer> mk;
    public List<SysAdd> sys_ad;
    public String play_mode;
    public int bbonus;
    public List<Integer> liberalized;
    public List<PhraseRange> ph;
    public String instrument;
    public int has_chord;
    public int grsf;
    public String kc_root;
    public String kc_type;

    public int sys_h;
    public List<BZ> bz;

    public List<Float> bt;

    public Map<String, List<ChordSet1Json>> tr;

    public int vn;
    public int bd;
    public int pd;
    public int p;
    public double t;
    public double mi;
    public int mxn;
    public int mnn;
    public int bn;
    public int bdn;
    public int sl;
    public int hr;
    public String nrm;
    public List<SystemPageMapJson> sy;
    public int hm;
    public int stfs;
    public int cstf;

    public PieceInfoJson() {
        this.v = 0;
        this.jv = 1;
        this.book_id = 0;
        this.piece_id = 0;
        this.pages = 1;
        this.tempo = 96;
        this.min_interval = 0;
        this.max_note_num = 0;
        this.min_note_num = 0;
        this.beat_numerator = 4;
        this.beat_denominator = 4;
        this.support_listen = 1;
        this.right_hand_notes = null;
        this.left_hand_notes = null;
        this.tracks = null;
        this.has_repeat = 0;
        this.r1 = null;
        this.r2 = null;
        this.no_repeat_mode = "";
        this.systems = null;
        this.hand_mode = 0;
        this.jp = null;
        this.mk = null;
        this.sys_ad = null;
        this.play_mode = "";
        this.bbonus = 0;
        this.liberalized = null;
        this.instrument = "piano";
        this.has_chord = 0;
        this.kc_root = "C4";
        this.kc_type = "major";
        this.sys_h = 0;
        this.bz = new ArrayList<BZ>();
        this.bt = null;
        this.tr = null;
        // 14 matches the vn default in RealCfg.
        this.vn = 14;
        this.bd = 0;
        this.pd = 0;
        this.p = 1;
        this.t = 96;
        this.mi = 0;
        this.mxn = 0;
        this.mnn = 0;
        this.bn = 4;
        this.bdn = 4;
        this.sl = 1;
        this.hr = 0;
        this.nrm = "";
        this.sy = null;
        this.hm = 0;
        this.stfs = 1;
        this.cstf = 0;
    }
}
