/*
 * Declares typed handles to the views of the picture viewing layout. Besides the controls found in
 * the full-screen variant, it adds back, fullscreen, title, imageBody and imageMarkout. The
 * inflate and bind overloads differ only in whether the caller supplies a parent, an attach flag
 * or a component. Those without a component fill in DataBindingUtil.getDefaultComponent(), and
 * every path ends in inflateInternal or the parent's bind with R.layout.pic_look_layout. The
 * protected constructor only stores views that a subclass has already found and cast.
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

public abstract class PicLookLayoutBinding extends ViewDataBinding
{
    /**
     * There are twenty-four public final view fields. The nested settings binding from the
     * included layout is kept only by the subclass, not here.
     */
    public final Button back;
    public final Button fullscreen;
    public final ImageView hidePic;
    public final RelativeLayout imageBody;
    public final ImageView imageMarkout;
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
    public final TextView title;
    
    /**
     * n is the parent's observable-field count. The parameters follow the field order, so a
     * subclass must pass each view in its own position. Otherwise the wrong view lands in a field
     * of the same type, such as one of the several TextViews.
     */
    protected PicLookLayoutBinding(final Object o, final View view, final int n, final Button back, final Button fullscreen, final ImageView hidePic, final RelativeLayout imageBody, final ImageView imageMarkout, final Button leftBtn, final LinearLayout llAudioView, final LinearLayout llTime, final ImageView palyImg, final FrameLayout pics, final GifImageView platAudioGif, final TextView playStates, final GradientProgress progress, final PicSpeedRecycle rec, final Button rightBtn, final RelativeLayout rlAll, final RelativeLayout rlBootomRec, final RelativeLayout rlBottom, final RelativeLayout rlPlay, final RelativeLayout rlTool, final TextView tIndex, final TextView time, final TextView timeY, final TextView title) {
        super(o, view, n);
        this.back = back;
        this.fullscreen = fullscreen;
        this.hidePic = hidePic;
        this.imageBody = imageBody;
        this.imageMarkout = imageMarkout;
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
        this.title = title;
    }
    
    public static PicLookLayoutBinding inflate(final LayoutInflater layoutInflater) {
        // No parent and no attach, using the default component.
        return inflate(layoutInflater, DataBindingUtil.getDefaultComponent());
    }
    
    public static PicLookLayoutBinding inflate(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final boolean b) {
        // viewGroup supplies layout params; the root is attached to it only when b is true.
        return inflate(layoutInflater, viewGroup, b, DataBindingUtil.getDefaultComponent());
    }
    
    @Deprecated
    public static PicLookLayoutBinding inflate(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final boolean b, final Object o) {
        // Every inflating path with a parent ends here; the result is cast to this class.
        return (PicLookLayoutBinding)ViewDataBinding.inflateInternal(layoutInflater, R.layout.pic_look_layout, viewGroup, b, o);
    }
    
    @Deprecated
    public static PicLookLayoutBinding inflate(final LayoutInflater layoutInflater, final Object o) {
        // Same as above, but with a null parent and attach false, so the root is returned
        // unattached.
        return (PicLookLayoutBinding)ViewDataBinding.inflateInternal(layoutInflater, R.layout.pic_look_layout, null, false, o);
    }
    
    public static PicLookLayoutBinding bind(final View view) {
        // Binds an existing view tree of this layout rather than inflating a new one.
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    
    @Deprecated
    public static PicLookLayoutBinding bind(final View view, final Object o) {
        // Delegates to the parent's static bind with the layout id; the cast assumes the binding
        // found for view belongs to this layout.
        return (PicLookLayoutBinding)bind(o, view, R.layout.pic_look_layout);
    }
}
