/*
 * A video player view built on JzvdStd that uses its own layout, hides the fullscreen button and
 * battery level, and reports user and playback events to one ClickCall listener as integer codes.
 * The back button, the change-video button, the preparing and playing states, list visibility
 * changes and the loading indicator all go through call, so setClickCall must run before any of
 * them can fire. The host fills the list returned by getRec and labels the toggle button with
 * setBtnText.
 */
package com.example.videomodule.video;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.videomodule.R;

public class BigTeacherVideoPlayer extends JzvdStd {
    ImageView bottom_play;
    Button change_video;
    RecyclerView rec_video;
    /**
     * Null until setClickCall; the listeners and state overrides call it without a check.
     */
    ClickCall call;

    public BigTeacherVideoPlayer(Context context) {
        super(context);
    }

    public BigTeacherVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setClickCall(ClickCall call){
        this.call=call;
    }


    @Override
    public void init(Context context) {
        super.init(context);
        fullscreenButton.setVisibility(GONE);
        // setPadding takes pixels, so the bottom controls are inset by 100 pixels on the left and
        // right on every screen density.
        bottomContainer.setPadding(100,0,100,0);
        batteryLevel.setVisibility(GONE);
        rl_select_url=findViewById(R.id.rl_select_url);
        bottom_play=findViewById(R.id.bottom_play);
        change_video=findViewById(R.id.change_video);
        rec_video=findViewById(R.id.rec_video);
        bottom_play.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The icon is picked after clickStart has run, from the state it leaves: state 5
                // gets sp_icon_zt, state 6 gets sp_icon_play, and any other state keeps the
                // current icon.
                clickStart();
                if(state==5){
                    bottom_play.setImageResource(R.mipmap.sp_icon_zt);
                }else if(state==6){
                    bottom_play.setImageResource(R.mipmap.sp_icon_play);
                }
            }
        });

        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                call.clickcall(0);
            }
        });
        change_video.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener reads the list's visibility but does not change it: a GONE list
                // reports 2 and gets the cycle_btn_ff844d background, any other visibility reports
                // 1 and the _20 background.
                if(rec_video.getVisibility()==View.GONE){
                    call.clickcall(2);
                    change_video.setBackgroundResource(R.drawable.cycle_btn_ff844d);
                }else{
                    call.clickcall(1);
                    change_video.setBackgroundResource(R.drawable.cycle_btn_ff844d_20);
                }
            }
        });
    }
    public void outSideClickStart(){
        // clickStart runs only when state is 5, while the controls are dismissed in every case.
        if(state==5){
            clickStart();
        }
        dissmissControlView();
    }
    public void setBtnText(String text){
        change_video.setText(text);
    }
    public interface ClickCall{
        /**
         *
         * @param type
         * 0-点击返回按钮
         * 1-点击转换视频（展开收起视频列表）
         * 2-点击展开视频列表
         * 3-视频preparing动画进行中
         * 4-开始播放视频
         */
        void clickcall(int type);
    }
    public RecyclerView getRec(){
        return rec_video;
    }
    @Override
    protected void hideOrShowRec(int visibility) {
        super.hideOrShowRec(visibility);
        // Every visibility change of the list is reported as code 1 after the base handling.
        call.clickcall(1);
    }

    @Override
    protected void clickBack() {
        call.clickcall(0);
    }

    @Override
    protected void hideOrShowLoadGif(int visibility) {
        super.hideOrShowLoadGif(visibility);
        // The visibility value is passed on unchanged as the event code, e.g. View.GONE arrives as
        // 8.
        call.clickcall(visibility);
    }

    @Override
    public int getLayoutId() {
        return R.layout.big_teacher_jz_layout_std;
    }

    @Override
    public void updateStartImage() {
        super.updateStartImage();
    }

    /**
     * Left empty, so no timer hides the controls; outSideClickStart dismisses them instead.
     */
    @Override
    public void startDismissControlViewTimer() {

    }

    /**
     * Replaces the base completion handling without calling super: it stops the progress timer and
     * dialogs, releases the media interface, clears the keep-screen-on flag and stores progress 0
     * for the current URL.
     */
    @Override
    public void onCompletion() {

        Runtime.getRuntime().gc();
        Log.i("JZVD", "onAutoCompletion " + " [" + hashCode() + "] ");
        cancelProgressTimer();
        dismissBrightnessDialog();
        dismissProgressDialog();
        dismissVolumeDialog();
        onStateAutoComplete();
        mediaInterface.release();
        JZUtils.scanForActivity(getContext()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        JZUtils.saveProgress(getContext(), jzDataSource.getCurrentUrl(), 0);
        if (screen == 1) {
            CONTAINER_LIST.size();
        }
    }
    @Override
    public void onStatePreparing() {
        call.clickcall(3);
    }

    @Override
    public void onStatePreparingPlaying() {
        super.onStatePreparingPlaying();
        call.clickcall(3);
    }

    @Override
    public void onStatePlaying() {
        super.onStatePlaying();
        call.clickcall(4);
        // canShow becomes true only once the playing state is reached.
        canShow=true;
    }

}
