/*
 * Exposes the BigTeacherVideoPlayer, the rlLoading container and the root rlAll as final fields,
 * assigned once in the protected constructor.
 */
package com.sysavan.biggerteaching.databinding;

import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

import com.example.videomodule.video.BigTeacherVideoPlayer;

/**
 * Holds the views of R.layout.video_player_layout that the screens use.
 */
public abstract class VideoPlayerLayoutBinding extends ViewDataBinding {
  @NonNull
  public final BigTeacherVideoPlayer player;

  @NonNull
  public final RelativeLayout rlAll;

  @NonNull
  public final RelativeLayout rlLoading;

  /**
   * The order is player, rlAll, rlLoading, and VideoPlayerLayoutBindingImpl passes slots 1, 0 and
   * 2 to match.
   */
  protected VideoPlayerLayoutBinding(Object _bindingComponent, View _root, int _localFieldCount,
      BigTeacherVideoPlayer player,
      RelativeLayout rlAll,
      RelativeLayout rlLoading) {
    super(_bindingComponent, _root, _localFieldCount);
    this.player = player;
    this.rlAll = rlAll;
    this.rlLoading = rlLoading;
  }
}
