/*
 * Holds config values with defaults ye -1.0, ct 0 and vn 14, plus a lookup over k.
 */
package com.zennolia.xsrmservice.json;

import java.util.List;

/**
 * RealCfg JSON类
 * 用于表示realConfig信息
 */
public class RealCfg {

    public double ye;
    public double ct;
    public List<Integer> k;
    public List<Integer> me;
    public List<PhraseRange> ph;
    public int v;
    public int vn;

    public RealCfg() {
        this.ye = -1.0;
        this.ct = 0;
        this.vn = 14;
    }

    // 按顺序查找k中第一个大于sc+1的值之前的那个值，找不到时返回0
    public int seachK(int sc) {
        int key = 0;
        if(k != null){
            // For k = [0, 4, 8] and sc = 5 the limit is 6, so 0 and 4 are kept and 8 stops the
            // loop, giving 4. If no value exceeds sc+1, the last value is returned.
            for (int value : k) {
                if(sc+1<value) break;
                key = value;
            }
        }
        return key;
    }
}
