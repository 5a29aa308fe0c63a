/*
 * Static helpers that load images into ImageViews through Glide, from URLs, other models or
 * drawable resource ids. Each request is set up with some mix of placeholder and error images,
 * cache policy, center cropping or rounded corners before into() binds it to the view. The short
 * overloads fill in the same bundled drawable for both placeholder and error, then delegate to the
 * longer ones. The display variants first check the view and its host activity, so no load starts
 * for a null view or a finishing activity.
 */
package com.sysavan.biggerteaching.glide;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.sysavan.biggerteaching.R;

import net.lucode.hackware.magicindicator.buildins.UIUtil;

public class GlideUtil {
    /**
     * Uses the bundled drawable as both error and placeholder image, with Glide's default caching;
     * imgUrl is an Object, so any model Glide accepts, such as a string URL, Uri, File or resource
     * id, can be passed.
     */
    public static void loadImgByImgUrl(Context context, Object imgUrl, ImageView imageView){
        loadImgByImgUrl(context,imgUrl, R.mipmap.xiongmao_shuijiao,R.mipmap.xiongmao_shuijiao,imageView);
    }

    public static void loadImgByImgUrl(Context context, Object imgUrl, int errorImgId, int placeholderImgId,ImageView imageView){
        Glide.with(context).load(imgUrl).error(errorImgId).placeholder(placeholderImgId).into(imageView);
    }


    /**
     * Same defaults, but the delegate bypasses both memory and disk caches, so the same URL is
     * fetched from its source again on each call and a changed image behind it shows up.
     */
    public static void loadImgByImgUrlNoCache(Context context, Object imgUrl, ImageView imageView){
        loadImgByImgUrlNoCache(context,imgUrl, R.mipmap.xiongmao_shuijiao,R.mipmap.xiongmao_shuijiao,imageView);
    }

    public static void loadImgByImgUrlNoCache(Context context, Object imgUrl, int errorImgId, int placeholderImgId,ImageView imageView){
        Glide.with(context).load(imgUrl).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).error(errorImgId).placeholder(placeholderImgId).into(imageView);
    }
    /**
     * 普通图片加载
     */
    public static void loadImageView(Context mContext, String url, ImageView imageView) {
        // centerCrop is applied first and these options second; apply merges them, and since none
        // overlap, the result is center-cropped, high priority, and caches both source and
        // transformed images on disk (DiskCacheStrategy.ALL).
        RequestOptions mRequestOption = new RequestOptions()
                .placeholder(R.mipmap.xiongmao_shuijiao)//正在加载中的图片
                .error(R.mipmap.xiongmao_shuijiao) //加载失败的图片
                .diskCacheStrategy(DiskCacheStrategy.ALL)//缓存全部
                .priority(Priority.HIGH);
        Glide.with(mContext).load(url).apply(new RequestOptions().centerCrop()).apply(mRequestOption)
                .into(imageView);

    }

    /**
     * 用于本地资源
     */
    public static void displayNative(final ImageView view, int picId) {
        RequestOptions options = new RequestOptions()
                .centerCrop()
                .placeholder(R.mipmap.xiongmao_shuijiao)
                .error(R.mipmap.xiongmao_shuijiao)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .priority(Priority.HIGH);

        // A null view returns silently, and so does a view hosted by a finishing Activity, which
        // avoids starting a load for an activity that is going away.
        if (view == null) {
            return;
        }
        Context context = view.getContext();
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }

        try {

            // getSize waits until the target view has been measured, then makes the view VISIBLE
            // if it is not currently shown; any exception while setting up the request is printed
            // and swallowed, so the caller never sees it.
            Glide.with(context).load(picId).apply(options).into(view).getSize((width, height) -> {
                if (!view.isShown()) {
                    view.setVisibility(View.VISIBLE);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Same options in the same order as loadImageView: the string url is center-cropped, with the
     * bundled placeholder and error drawable, high priority and full disk caching.
     */
    public static void loadImageViewnotHttp(Context mContext, String url, ImageView imageView) {
        RequestOptions mRequestOption = new RequestOptions()
                .placeholder(R.mipmap.xiongmao_shuijiao)//正在加载中的图片
                .error(R.mipmap.xiongmao_shuijiao) //加载失败的图片
                .diskCacheStrategy(DiskCacheStrategy.ALL)//缓存全部
                .priority(Priority.HIGH);
        Glide.with(mContext).load(url).apply(new RequestOptions().centerCrop()).apply(mRequestOption).into(imageView);

    }

    /**
     * Same guarded flow as displayNative, but for a string URL, with the caller's drawable used as
     * both placeholder and error image.
     */
    private static void displayUrl(final ImageView view, String imgUrl, int defPicId) {
        RequestOptions options = new RequestOptions()
                .centerCrop()
                .placeholder(defPicId)
                .error(defPicId)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .priority(Priority.HIGH);

        if (view == null) {
            return;
        }
        Context context = view.getContext();
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }

        try {
            Glide.with(context).load(imgUrl).apply(options).into(view).getSize((width, height) -> {
                if (!view.isShown()) {
                    view.setVisibility(View.VISIBLE);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Public entry to displayUrl, with the bundled drawable as fallback.
     */
    public static void display(ImageView view, String imgUrl) {
        displayUrl(view, imgUrl,R.mipmap.xiongmao_shuijiao);
    }

    public static void disPlayRoundPic(Context context, ImageView imageView, int roundingRadius, String imgUrl) {
        RequestOptions cacheRequestOptions = new RequestOptions()
                .error(R.mipmap.xiongmao_shuijiao).placeholder(R.mipmap.xiongmao_shuijiao);
        RequestOptions requestOptions = RequestOptions.bitmapTransform(new RoundedCorners(roundingRadius));


        // The request gets only the rounded-corner transform, with the radius in pixels; no
        // placeholder or error image is set on it.
        Glide.with(context).load(imgUrl).apply(requestOptions).into(imageView);
    }
    /**
     * Same as the string overload, but the model is a drawable resource id.
     */
    public static void disPlayRoundPic(Context context, ImageView imageView, int roundingRadius, int imgUrl) {
        RequestOptions cacheRequestOptions = new RequestOptions()
                .error(R.mipmap.xiongmao_shuijiao).placeholder(R.mipmap.xiongmao_shuijiao);
        RequestOptions requestOptions = RequestOptions.bitmapTransform(new RoundedCorners(roundingRadius));


        Glide.with(context).load(imgUrl).apply(requestOptions).into(imageView);
    }
    public static void disPlayRoundPic(Context context, ImageView imageView, String imgUrl) {
        RequestOptions cacheRequestOptions = new RequestOptions()
                .error(R.mipmap.xiongmao_shuijiao);
        // Fixed radius of 90 pixels, so a 180×180-pixel image comes out as a circle.
        RequestOptions requestOptions = RequestOptions.bitmapTransform(new RoundedCorners(90));

        Glide.with(context).load(imgUrl).apply(requestOptions).into(imageView);
    }



    public static void disrouPic(Context context, ImageView imageView,  String imgUrl, int mRadius) {
        // The radius is given in dp and converted to pixels with UIUtil.dip2px; for example, 8 dp
        // on a screen with density 3.0 becomes 24 px.
        CornerTransform transformation = new CornerTransform(context, UIUtil.dip2px(context, mRadius));
        transformation.setExceptCorner(true, true, false, false);

        RequestOptions cacheRequestOptions = new RequestOptions()
                .error(R.mipmap.xiongmao_shuijiao) .placeholder(R.mipmap.xiongmao_shuijiao);
        RequestOptions requestOptions = RequestOptions.bitmapTransform(new RoundedCorners(UIUtil.dip2px(context, mRadius)));

        // Skips the memory cache and applies the CornerTransform plus the placeholder and error
        // options; disk caching stays at Glide's default.
        Glide.with(context).load(imgUrl).skipMemoryCache(true).transform(transformation)
                .apply(cacheRequestOptions)
                .into(imageView);
    }

}
