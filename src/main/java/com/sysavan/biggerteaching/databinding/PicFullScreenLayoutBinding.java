/*
 * Declares typed handles to the views of the full-screen picture layout, and the static ways to
 * get a binding for it. Each inflate overload ends in ViewDataBinding.inflateInternal with
 * R.layout.pic_full_screen_layout, and each bind overload ends in the parent's bind with that same
 * id. Overloads without a component argument pass DataBindingUtil.getDefaultComponent(). A
 * concrete subclass finds and casts the views and hands them to the protected constructor, which
 * only stores them.
 */
package com.sysavan.biggerteaching.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.sysavan.biggerteaching.R;
import com.sysavan.biggerteaching.ui.custom.GradientProgress;
import com.sysavan.biggerteaching.ui.custom.PicSpeedRecycle;

import pl.droidsonroids.gif.GifImageView;

public abstract class PicFullScreenLayoutBinding extends ViewDataBinding
{
    /**
     * Each field is set once in the constructor and never reassigned. The names follow the
     * layout's view ids, for example btnReduce for R.id.btnReduce.
     */
    public final Button btnReduce;
    public final ImageView hidePic;
    public final Button leftBtn;
    public final LinearLayout llAudioView;
    public final LinearLayout llTime;
    public final ImageView palyImg;
    public final FrameLayout pics;
    public final GifImageView platAudioGif;
    public final TextView playStates;
    public final GradientProgress progress;
    public final PicSpeedRecycle rec;
    public final Button rightBtn;
    public final RelativeLayout rlAll;
    public final RelativeLayout rlBootomRec;
    public final RelativeLayout rlBottom;
    public final RelativeLayout rlPlay;
    public final RelativeLayout rlTool;
    public final TextView tIndex;
    public final TextView time;
    public final TextView timeY;
    
    /**
     * The int goes to the parent as its count of observable fields. The views arrive already cast,
     * in the same order as the fields.
     */
    protected PicFullScreenLayoutBinding(final Object o, final View view, final int n, final Button btnReduce, final ImageView hidePic, final Button leftBtn, final LinearLayout llAudioView, final LinearLayout llTime, final ImageView palyImg, final FrameLayout pics, final GifImageView platAudioGif, final TextView playStates, final GradientProgress progress, final PicSpeedRecycle rec, final Button rightBtn, final RelativeLayout rlAll, final RelativeLayout rlBootomRec, final RelativeLayout rlBottom, final RelativeLayout rlPlay, final RelativeLayout rlTool, final TextView tIndex, final TextView time, final TextView timeY) {
        super(o, view, n);
        this.btnReduce = btnReduce;
        this.hidePic = hidePic;
        this.leftBtn = leftBtn;
        this.llAudioView = llAudioView;
        this.llTime = llTime;
        this.palyImg = palyImg;
        this.pics = pics;
        this.platAudioGif = platAudioGif;
        this.playStates = playStates;
        this.progress = progress;
        this.rec = rec;
        this.rightBtn = rightBtn;
        this.rlAll = rlAll;
        this.rlBootomRec = rlBootomRec;
        this.rlBottom = rlBottom;
        this.rlPlay = rlPlay;
        this.rlTool = rlTool;
        this.tIndex = tIndex;
        this.time = time;
        this.timeY = timeY;
    }
    
    public static PicFullScreenLayoutBinding inflate(final LayoutInflater layoutInflater) {
        // Shortcut with no parent: forwards to the two-argument overload with the default
        // component.
        return inflate(layoutInflater, DataBindingUtil.getDefaultComponent());
    }
    
    public static PicFullScreenLayoutBinding inflate(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final boolean b) {
        // When b is true, the inflated root is added to viewGroup. When b is false, viewGroup only
        // supplies layout params and the caller must add the root itself.
        return inflate(layoutInflater, viewGroup, b, DataBindingUtil.getDefaultComponent());
    }
    
    @Deprecated
    public static PicFullScreenLayoutBinding inflate(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final boolean b, final Object o) {
        // The component is passed through untyped and the result is cast to this class. The
        // overloads that take a parent end here; the others end in the no-parent overload below.
        return (PicFullScreenLayoutBinding)ViewDataBinding.inflateInternal(layoutInflater, R.layout.pic_full_screen_layout, viewGroup, b, o);
    }
    
    @Deprecated
    public static PicFullScreenLayoutBinding inflate(final LayoutInflater layoutInflater, final Object o) {
        return (PicFullScreenLayoutBinding)ViewDataBinding.inflateInternal(layoutInflater, R.layout.pic_full_screen_layout, null, false, o);
    }
    
    public static PicFullScreenLayoutBinding bind(final View view) {
        // Wraps an existing view tree of this layout instead of inflating a new one.
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    
    @Deprecated
    public static PicFullScreenLayoutBinding bind(final View view, final Object o) {
        // The parent's bind looks up the binding for this layout id; view is meant to be the root
        // of a pic_full_screen_layout tree.
        return (PicFullScreenLayoutBinding)bind(o, view, R.layout.pic_full_screen_layout);
    }
}
