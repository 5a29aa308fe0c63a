package com.sysavan.biggerteaching;

/**
 * Binding variable ids; each value must match its key in InnerBrLookup.
 */
public class BR {
  public static final int _all = 0;

  public static final int click = 1;

  public static final int viewModel = 2;

  public static final int viewmodel = 3;
}
