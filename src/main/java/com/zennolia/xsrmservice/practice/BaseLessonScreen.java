/*
 * An abstract base for lesson practice screens. computeLayoutMetrics derives button, label and
 * progress sizes from the screen scale factors and writes the screen-to-1920×1200 ratios into
 * RenderConfig's static fields. loadConfig reads the lesson's JSON config with Gson, and
 * applyEdgeRatio then copies its ye value into RenderConfig. The score and player listener
 * callbacks are empty defaults for subclasses to override. onDestroy unregisters the screen from
 * XSRMService and releases the player. showHelpDialog builds a centred help dialog from a list of
 * strings.
 */
package com.zennolia.xsrmservice.practice;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zennolia.xsrmservice.PracticeListener;
import com.zennolia.xsrmservice.R;
import com.zennolia.xsrmservice.SessionData;
import com.zennolia.xsrmservice.XSRMPracticeResult;
import com.zennolia.xsrmservice.XSRMService;
import com.zennolia.xsrmservice.chart.RenderConfig;
import com.zennolia.xsrmservice.json.RealCfg;
import com.zennolia.xsrmservice.route.BeatEvent;
import com.zennolia.xsrmservice.route.NoteCache;
import com.zennolia.xsrmservice.route.Sample2;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public abstract class BaseLessonScreen
        extends PracticeView
        implements
        ValueCallback2,
        PracticeListener
{
    /**
     * Parsed from "<lesson folder>/<pieceId>.cfg" by loadConfig. It stays null until then, or if
     * Gson yields null, so applyEdgeRatio must only run after a successful load.
     */
    protected RealCfg lessonConfig;
    protected String pieceIdText;


    @Override
    protected void computeLayoutMetrics()
    {
        // Runs before the assignments below, which all multiply by widthScale, heightScale or
        // baseUnit.
        computeScreenMetrics();

        layoutMetrics.buttonSize = 90* layoutMetrics.widthScale;
        // Centres the button vertically on 85*heightScale. With both scales at 1, size is 90 and
        // top is 85 - 45 = 40.
        layoutMetrics.buttonTop = (85* layoutMetrics.heightScale) - (layoutMetrics.buttonSize /2);

        layoutMetrics.labelHeight = 40* layoutMetrics.baseUnit;

        layoutMetrics.scoreLeft = 30* layoutMetrics.heightScale;
        layoutMetrics.labelGap = 15* layoutMetrics.heightScale;
        layoutMetrics.textSizeSmall = 25* layoutMetrics.widthScale;

        // Buttons start at a left offset equal to labelHeight and are spaced 1.5 sizes apart, so a
        // 90 button gives a spacing of 135.
        layoutMetrics.buttonLeft = layoutMetrics.labelHeight;
        layoutMetrics.buttonSpacing = layoutMetrics.buttonSize *1.5;

        layoutMetrics.progressWidth = 240* layoutMetrics.baseUnit;

        // These are static and shared by every renderer. On a 1280×800 screen both come out at
        // about 0.667.
        RenderConfig.maxScale = layoutMetrics.screenWidth / 1920.0;
        RenderConfig.minScale = layoutMetrics.screenHeight/1200.0;
    }

    @Override
    protected void computeScoreWidth()
    {
        // Uses the same value as computeLayoutMetrics, so recomputing only the score width gives
        // an identical result.
        layoutMetrics.progressWidth = 240* layoutMetrics.baseUnit;
    }


    /**
     * This and the empty callbacks below are no-ops that subclasses override as needed.
     */
    @Override
    public void onAudioData(short[] pcm, double sampleRate)
    {
    }


    public BaseLessonScreen(Activity activity)
    {
        super(activity);

    }


    protected void loadConfig() throws IOException
    {
        // load lesson config
        String sFullName = String.format("%s/%d.cfg", getLessonFolder(), pieceId);
        // Cleared first so that a failed read never leaves the previous lesson's config in place.
        lessonConfig = null;

        try
        {
            InputStream inputStream = new FileInputStream(sFullName);
            byte[] buffer;
            try
            {
                // The buffer is sized from available() and filled by a single read call.
                int streamSize = inputStream.available();
                buffer = new byte[streamSize];
                inputStream.read(buffer);
            }
            finally
            {
                // Closed in finally so the file is released even when read throws.
                inputStream.close();
            }

            // The bytes are decoded with the platform default charset.
            String cfgJson = new String(buffer);
            Gson gson = new GsonBuilder().create();
            lessonConfig = gson.fromJson(cfgJson, RealCfg.class);

            // A config whose vn exceeds the running service's version number only triggers a
            // warning; lessonConfig stays set and loading continues.
            if (lessonConfig != null && lessonConfig.vn > XSRMService.getVersionNumber())
            {
                int minReq = lessonConfig.vn;
                showVersionWarning();
            }
        }
        catch (IOException ex)
        {
            // The IOException reaches the caller unchanged. Gson parse errors are unchecked and
            // propagate as well.
            throw ex;
        }
    }

    protected void applyEdgeRatio()
    {
        // A value of -1 keeps the current RenderConfig ratios. Otherwise pivotRatio sits 0.1 below
        // edgeRatio, clamped at 0: ye 0.3 gives 0.2, and ye 0.05 gives 0.
        if (lessonConfig.ye != -1)
        {
            RenderConfig.edgeRatio = lessonConfig.ye;
            RenderConfig.pivotRatio = RenderConfig.edgeRatio - 0.1;
            if (RenderConfig.pivotRatio < 0) RenderConfig.pivotRatio = 0;
        }
    }

    @Override
    public void onDuration(long time)
    {
    }

    @Override
    public void onPhraseTime(int id, long time)
    {
    }

    @Override
    public void onPair(int beginId, int endId)
    {
    }

    @Override
    public void onTick(long time)
    {

    }

    @Override
    public void onSampleLevel(Sample2 sample2, double score)
    {
    }

    @Override
    public void onStart()
    {
    }

    @Override
    public void onStopped()
    {
    }


    @Override
    public void onLoadComplete(boolean b)
    {
    }

    public void onProgressUpdate(int progress)
    {
    }

    @Override
    public void onCode(int progress)
    {
    }

    @Override
    public void onSeek(long time)
    {
    }

    @Override
    public void onPosition(long position)
    {
    }

    @Override
    public void onResultDetail(XSRMPracticeResult result, List<BeatEvent> bplist, List<NoteCache> caches)
    {
    }

    @Override
    public void onPracticeResult(XSRMPracticeResult result)
    {
    }

    @Override
    public void onDestroy()
    {
        // Unregistering first stops further score callbacks from reaching this screen before the
        // delegate is cleared and the player released.
        XSRMService.removeScoreListener(this);
        resultDelegate = null;
        player.release();
    }


    protected int getHelpBoarderResId()
    {
        return R.drawable.xs_help_score_border;
    }

    @Override
    public void onLog(String msg)
    {
    }

    @Override
    public void onIndexTime(int noteIndex, long fpos)
    {
    }

    @Override
    public void onNoteChanged(NoteCache note, boolean isStart)
    {
    }

    @Override
    public void onTimeout(long timeSFF)
    {
    }

    @Override
    public void onSession(SessionData data)
    {
    }

    @Override
    public void onDetection(boolean stable, double confidence, long frameIndex)
    {
    }

    @Override
    public void onRemaining(long nanos)
    {
    }

    @Override
    public void onMessage(String message)
    {
    }

    @Override
    public void onOutput(short[] buffer, double sampleRate)
    {
    }


    protected void showHelpDialog(String[] helpDocs)
    {
        // If the parent activity is gone, no dialog is shown.
        Activity act = this.getParentRef();
        if (act == null) return;

        final AlertDialog dialog = new AlertDialog.Builder(act).create();
        dialog.setCanceledOnTouchOutside(false);
        // The dialog is shown before its window content is replaced, so the help layout supplants
        // the default AlertDialog content.
        dialog.show();
        Window win = dialog.getWindow();
        win.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        win.setContentView(R.layout.xs_dialog_help_score);

        WindowManager.LayoutParams lp = win.getAttributes();

        RelativeLayout layoutTop = (RelativeLayout) win.findViewById(R.id.layoutTop);
        // Measured with unspecified specs so that the layout's natural width and height can be
        // used to position the window.
        layoutTop.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int dialogWidth = layoutTop.getMeasuredWidth();
        int dialogHeight = layoutTop.getMeasuredHeight();
        LinearLayout layoutMain = (LinearLayout) win.findViewById(R.id.layoutMain);
        RelativeLayout.LayoutParams lpMain = (RelativeLayout.LayoutParams) layoutMain.getLayoutParams();

        // Centres horizontally, adjusted by the margin. For a 1920 screen, a 1000 dialog and a 40
        // right margin: (1920 - 1000 + 40) / 2 = 480.
        lp.x = (int)((layoutMetrics.screenWidth - dialogWidth + lpMain.rightMargin) / 2.);

        lp.y = (int)((layoutMetrics.screenHeight - dialogHeight - lpMain.topMargin) / 2.);
        // LEFT|TOP gravity makes lp.x and lp.y absolute offsets from the top-left corner.
        win.setGravity(Gravity.LEFT | Gravity.TOP);
        win.setAttributes(lp);

        ImageButton okBtn = (ImageButton) win.findViewById(R.id.xs_btnOk);
        TextView tvVer = (TextView) win.findViewById(R.id.xs_tvSDKVer);
        tvVer.setText(XSRMService.getVersion());
        LinearLayout itemLayout = (LinearLayout) win.findViewById(R.id.layoutItems);
        // One inflated item is added per help string, each with a bottom margin of 24*unitY. An
        // empty array adds only the spacer.
        for (int i=0; i<helpDocs.length; i++)
        {
            View view = View.inflate(act, R.layout.item_help_score, null);
            TextView tv = (TextView) view.findViewById(R.id.tvDoc);
            tv.setText(helpDocs[i]);
            LinearLayout.LayoutParams lpi = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lpi.bottomMargin = (int)(24* layoutMetrics.unitY);
            itemLayout.addView(view, lpi);
        }

        // A trailing spacer 100*unitY tall follows the last item.
        View emptyView = new View(act);
        itemLayout.addView(emptyView,
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        (int)(100* layoutMetrics.unitY)));

        okBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The OK button only dismisses the dialog; touches outside it were disabled above.
                dialog.dismiss();
            }
        });
    }
}
