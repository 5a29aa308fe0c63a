/*
 * Abstract binding for the exam selection layout that exposes six views: exImg, the background
 * image imgBg, the palyAudio image with the GifImageView platAudioGif, the RelativeLayout rlParent
 * and the title. The constructor only stores the views a subclass passes in, in the same
 * alphabetical order as the fields.
 */
package com.sysavan.biggerteaching.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

import pl.droidsonroids.gif.GifImageView;

/**
 * Holds the views of R.layout.exam_select_layout that the screens use.
 */
public abstract class ExamSelectLayoutBinding extends ViewDataBinding {
  @NonNull
  public final ImageView exImg;

  @NonNull
  public final ImageView imgBg;

  @NonNull
  public final ImageView palyAudio;

  @NonNull
  public final GifImageView platAudioGif;

  @NonNull
  public final RelativeLayout rlParent;

  @NonNull
  public final TextView title;

  protected ExamSelectLayoutBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView exImg,
      ImageView imgBg,
      ImageView palyAudio,
      GifImageView platAudioGif,
      RelativeLayout rlParent,
      TextView title) {
    super(_bindingComponent, _root, _localFieldCount);
    this.exImg = exImg;
    this.imgBg = imgBg;
    this.palyAudio = palyAudio;
    this.platAudioGif = platAudioGif;
    this.rlParent = rlParent;
    this.title = title;
  }
}
