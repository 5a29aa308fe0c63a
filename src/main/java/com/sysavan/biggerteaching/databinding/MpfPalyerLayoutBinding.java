/*
 * Holds typed references to twelve views of the mpf_palyer_layout layout, and provides static
 * factories that inflate that layout or bind an existing view to it. It declares no bindable
 * variables and no abstract setters, so a binding only exposes its views. The subclass instance is
 * produced by ViewDataBinding's inflate and bind calls. Among the views are a SurfaceView, a
 * SeekBar and a VerticalSeekBar, two ImageButtons, a Button, an ImageView, two TextViews and the
 * layouts that contain them.
 */
package com.sysavan.biggerteaching.databinding;

import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.sysavan.biggerteaching.R;
import com.sysavan.biggerteaching.ui.custom.VerticalSeekBar;

public abstract class MpfPalyerLayoutBinding extends ViewDataBinding {
  @NonNull
  public final Button back;

  @NonNull
  public final ImageView ivFirstFrame;

  @NonNull
  public final LinearLayout llVoiceSettingPart;

  @NonNull
  public final TextView mp3TimeCur;

  @NonNull
  public final TextView mp3TimeTotal;

  @NonNull
  public final ImageButton mp3Voice;

  @NonNull
  public final ImageButton play;

  @NonNull
  public final RelativeLayout playerRe1;

  @NonNull
  public final SeekBar progressBarH;

  @NonNull
  public final VerticalSeekBar progressBarVoice;

  @NonNull
  public final RelativeLayout rlVv;

  @NonNull
  public final SurfaceView videoPlaySurfaceview;

  /**
   * Each view is stored once; the fields are final and annotated non-null, so callers may use them
   * without checks.
   */
  protected MpfPalyerLayoutBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Button back, ImageView ivFirstFrame, LinearLayout llVoiceSettingPart, TextView mp3TimeCur,
      TextView mp3TimeTotal, ImageButton mp3Voice, ImageButton play, RelativeLayout playerRe1,
      SeekBar progressBarH, VerticalSeekBar progressBarVoice, RelativeLayout rlVv,
      SurfaceView videoPlaySurfaceview) {
    super(_bindingComponent, _root, _localFieldCount);
    this.back = back;
    this.ivFirstFrame = ivFirstFrame;
    this.llVoiceSettingPart = llVoiceSettingPart;
    this.mp3TimeCur = mp3TimeCur;
    this.mp3TimeTotal = mp3TimeTotal;
    this.mp3Voice = mp3Voice;
    this.play = play;
    this.playerRe1 = playerRe1;
    this.progressBarH = progressBarH;
    this.progressBarVoice = progressBarVoice;
    this.rlVv = rlVv;
    this.videoPlaySurfaceview = videoPlaySurfaceview;
  }

  @NonNull
  public static MpfPalyerLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses DataBindingUtil's default component.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   */
  @NonNull
  @Deprecated
  public static MpfPalyerLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // With attachToRoot false, root only supplies layout parameters and the new view is not added
    // to it.
    return ViewDataBinding.<MpfPalyerLayoutBinding>inflateInternal(inflater, R.layout.mpf_palyer_layout, root, attachToRoot, component);
  }

  @NonNull
  public static MpfPalyerLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates to the parentless overload with the default component.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   */
  @NonNull
  @Deprecated
  public static MpfPalyerLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent, so the returned root view is not attached anywhere.
    return ViewDataBinding.<MpfPalyerLayoutBinding>inflateInternal(inflater, R.layout.mpf_palyer_layout, null, false, component);
  }

  @NonNull
  public static MpfPalyerLayoutBinding bind(@NonNull View view) {
    // Binds an already inflated view using the default component.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   */
  @Deprecated
  public static MpfPalyerLayoutBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast holds only for a view inflated from mpf_palyer_layout; the layout id selects which
    // binding is created.
    return (MpfPalyerLayoutBinding)bind(component, view, R.layout.mpf_palyer_layout);
  }
}
