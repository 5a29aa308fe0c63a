/*
 * Holds a SparseArray mapping int keys to Integer values, which the constructor creates empty.
 */
package com.zennolia.xsrmservice.route;

import android.util.SparseArray;

import java.util.ArrayList;

public class Lookup {
    public SparseArray<Integer> items;

    public Lookup() {
        new ArrayList<>();
        SparseArray<Integer> sparseArray = new SparseArray<>();
        this.items = sparseArray;
    }
}
