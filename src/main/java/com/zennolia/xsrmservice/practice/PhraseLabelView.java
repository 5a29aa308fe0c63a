/*
 * Score system view that adds each phrase label as a black, centered TextView with a background
 * drawable, placed in the parent layout at the given x. It also reports an indicator width ratio
 * of 1.5.
 */
package com.zennolia.xsrmservice.practice;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zennolia.xsrmservice.R;
import com.zennolia.xsrmservice.route.PieceData;

public class PhraseLabelView extends ScoreDrawView {

    public PhraseLabelView(Context context, int systemIndex, int systemOffset, PieceData data) {
        super(context, systemIndex, systemOffset, data);
    }

    @Override
    public void addPhraseLabel(double x, String labelString) {
        // The font is a third of the score height divided by 1.5, so a 90 px score height gives 20
        // px text.
        double fontHeight = scoreHeight / 3.0 / 1.5;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = (int) x;
        // The label sits half a font height below the shared static label top margin.
        params.topMargin = (int) (labelTopMargin + fontHeight / 2.0);
        TextView label = new TextView(context);
        label.setText(labelString);
        // The size is given in pixels, truncated to an int.
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) fontHeight);
        label.setTextColor(Color.BLACK);
        label.setBackground(getResources().getDrawable(R.drawable.h_phrase_label_bg));
        label.setGravity(Gravity.CENTER);
        label.setPadding(10, 5, 10, 5);
        parentLayout.addView(label, params);
    }

    @Override
    protected double getIndicatorWidthRatio() {
        return 1.5;
    }
}
