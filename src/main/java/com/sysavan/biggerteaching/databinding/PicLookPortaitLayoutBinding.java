/*
 * Declares typed handles to the views of the portrait picture viewing layout, and the static ways
 * to inflate or bind it. Unlike PicLookLayoutBinding, it holds a RecyclerView recImgs and has no
 * pics, fullscreen, imageBody or imageMarkout fields. The inflate overloads end in inflateInternal
 * and the bind overloads in the parent's bind, each with R.layout.pic_look_portait_layout. Any
 * overload without a component argument supplies DataBindingUtil.getDefaultComponent().
 */
package com.sysavan.biggerteaching.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.sysavan.biggerteaching.R;
import com.sysavan.biggerteaching.ui.custom.GradientProgress;
import com.sysavan.biggerteaching.ui.custom.PicSpeedRecycle;

import pl.droidsonroids.gif.GifImageView;

public abstract class PicLookPortaitLayoutBinding extends ViewDataBinding
{
    /**
     * Twenty-one view fields, each fixed once the constructor has run.
     */
    public final Button back;
    public final ImageView hidePic;
    public final Button leftBtn;
    public final LinearLayout llAudioView;
    public final LinearLayout llTime;
    public final ImageView palyImg;
    public final GifImageView platAudioGif;
    public final TextView playStates;
    public final GradientProgress progress;
    public final PicSpeedRecycle rec;
    public final RecyclerView recImgs;
    public final Button rightBtn;
    public final RelativeLayout rlAll;
    public final RelativeLayout rlBootomRec;
    public final RelativeLayout rlBottom;
    public final RelativeLayout rlPlay;
    public final RelativeLayout rlTool;
    public final TextView tIndex;
    public final TextView time;
    public final TextView timeY;
    public final TextView title;
    
    /**
     * The int goes to the parent as its observable-field count. Views arrive in field order, and
     * the many TextView and RelativeLayout parameters can be swapped without any type error, so
     * their order matters.
     */
    protected PicLookPortaitLayoutBinding(final Object o, final View view, final int n, final Button back, final ImageView hidePic, final Button leftBtn, final LinearLayout llAudioView, final LinearLayout llTime, final ImageView palyImg, final GifImageView platAudioGif, final TextView playStates, final GradientProgress progress, final PicSpeedRecycle rec, final RecyclerView recImgs, final Button rightBtn, final RelativeLayout rlAll, final RelativeLayout rlBootomRec, final RelativeLayout rlBottom, final RelativeLayout rlPlay, final RelativeLayout rlTool, final TextView tIndex, final TextView time, final TextView timeY, final TextView title) {
        super(o, view, n);
        this.back = back;
        this.hidePic = hidePic;
        this.leftBtn = leftBtn;
        this.llAudioView = llAudioView;
        this.llTime = llTime;
        this.palyImg = palyImg;
        this.platAudioGif = platAudioGif;
        this.playStates = playStates;
        this.progress = progress;
        this.rec = rec;
        this.recImgs = recImgs;
        this.rightBtn = rightBtn;
        this.rlAll = rlAll;
        this.rlBootomRec = rlBootomRec;
        this.rlBottom = rlBottom;
        this.rlPlay = rlPlay;
        this.rlTool = rlTool;
        this.tIndex = tIndex;
        this.time = time;
        this.timeY = timeY;
        this.title = title;
    }
    
    public static PicLookPortaitLayoutBinding inflate(final LayoutInflater layoutInflater) {
        // Default component, no parent, not attached.
        return inflate(layoutInflater, DataBindingUtil.getDefaultComponent());
    }
    
    public static PicLookPortaitLayoutBinding inflate(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final boolean b) {
        // The root joins viewGroup only when b is true; otherwise viewGroup only lends layout
        // params.
        return inflate(layoutInflater, viewGroup, b, DataBindingUtil.getDefaultComponent());
    }
    
    @Deprecated
    public static PicLookPortaitLayoutBinding inflate(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final boolean b, final Object o) {
        // Every inflate path with a parent arrives here; the cast assumes the created binding is
        // of this class.
        return (PicLookPortaitLayoutBinding)ViewDataBinding.inflateInternal(layoutInflater, R.layout.pic_look_portait_layout, viewGroup, b, o);
    }
    
    @Deprecated
    public static PicLookPortaitLayoutBinding inflate(final LayoutInflater layoutInflater, final Object o) {
        // Unattached variant with a null parent.
        return (PicLookPortaitLayoutBinding)ViewDataBinding.inflateInternal(layoutInflater, R.layout.pic_look_portait_layout, null, false, o);
    }
    
    public static PicLookPortaitLayoutBinding bind(final View view) {
        // For a view tree of this layout that was inflated elsewhere.
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    
    @Deprecated
    public static PicLookPortaitLayoutBinding bind(final View view, final Object o) {
        // Looks up the binding for this layout id through the parent's bind, then casts it.
        return (PicLookPortaitLayoutBinding)bind(o, view, R.layout.pic_look_portait_layout);
    }
}
