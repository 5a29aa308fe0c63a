/*
 * Data holder whose a field starts as an empty string; the other fields start null.
 */
package com.zennolia.xsrmservice.json;

import java.util.List;

public class BZ {

    public String n;

    public String a;

    public String s;

    public List<T_Ch> t_ch;

    public BZ() {
        this.a = "";
    }
}
