/*
 * Ordered list of pages that DoodleLayout indexes by its current page.
 */
package com.zennolia.xsrmservice.doodle;

import java.util.ArrayList;
import java.util.List;

public class DoodlePageStore {

    public List<DoodlePage> pages = new ArrayList<DoodlePage>();

}
