/*
 * Keeps one float value with a minimum, maximum and step, and mirrors it on a SeekBar, a text and
 * two buttons. Every setter goes through refresh, which clamps the value, recomputes the slider's
 * range and position, and updates the text and the enabled buttons. Slider drags write the value
 * directly. The slider counts steps from the minimum, so the value is the minimum plus progress
 * times the step.
 */
package org.ta.easy.view;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.ta.easy.R;

/**
 * Chooses a price between a minimum and a maximum in steps of the increase, with minus and plus
 * buttons and a slider. Values are plain floats (the callers use hundredths of the currency);
 * the shown text comes from the TextFormatter as HTML. Below sits a row of two buttons
 * (R.id.comment_complet, R.id.coment_complete in R.id.linearBut) that the caller wires up.
 */
public class SwitchPriceView extends LinearLayout {

    public interface TextFormatter {
        String format(float value);
    }

    /**
     * Until the caller sets a range, the minimum and maximum are both 0, so any value set is
     * clamped to 0.
     */
    private float mMin = 0f;
    private float mMax = 0f;
    private float mIncrease = 1f;
    private float mValue = 0f;
    private TextFormatter mFormatter;

    private TextView mText;
    private SeekBar mSeekBar;
    private ImageButton mMinus;
    private ImageButton mPlus;

    public SwitchPriceView(Context context) {
        super(context);
        init(context);
    }

    public SwitchPriceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.switch_price_view, this, true);
        mText = findViewById(R.id.switch_price_value);
        mSeekBar = findViewById(R.id.switch_price_seek);
        mMinus = findViewById(R.id.switch_price_minus);
        mPlus = findViewById(R.id.switch_price_plus);

        mMinus.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A value below the minimum is clamped by refresh: from 5500 with minimum 5000 and
                // step 1500, a press lands on 5000.
                setCurrentValue(mValue - mIncrease);
            }
        });
        mPlus.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setCurrentValue(mValue + mIncrease);
            }
        });
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only the user's drags count. Otherwise refresh's own setProgress would snap the
                // value to a whole step and overwrite an off-step value set by code.
                if (fromUser) {
                    // Example: minimum 5000, step 1500, maximum 12000; the top progress 5 gives
                    // 12500, which is capped to 12000.
                    mValue = Math.min(mMax, mMin + progress * mIncrease);
                    updateText();
                    updateButtons();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        updateText();
    }

    public void setMin(float min) {
        mMin = min;
        refresh();
    }

    public void setMax(float max) {
        mMax = max;
        refresh();
    }

    /**
     * The step of the buttons and the slider; a step of zero or less counts as 1.
     */
    public void setIncrease(float increase) {
        mIncrease = increase > 0 ? increase : 1f;
        refresh();
    }

    /**
     * Sets the value, kept between the minimum and the maximum.
     */
    public void setCurrentValue(float value) {
        mValue = value;
        refresh();
    }

    public float getCurrentValue() {
        return mValue;
    }

    public void setTextFormatter(TextFormatter formatter) {
        mFormatter = formatter;
        updateText();
    }

    private void refresh() {
        // While the maximum is below the minimum, e.g. after setMin raises it past the old maximum
        // but before setMax, the value stays unclamped and the slider untouched; the text and
        // buttons still update.
        if (mMax >= mMin) {
            mValue = Math.max(mMin, Math.min(mMax, mValue));
            // ceil keeps a last partial step reachable: a range of 7000 with step 1500 gives a top
            // progress of 5 rather than 4.
            mSeekBar.setMax((int) Math.ceil((mMax - mMin) / mIncrease));
            // Example: value 8000 with minimum 5000 and step 1500 gives round(2.0) = 2.
            mSeekBar.setProgress(Math.round((mValue - mMin) / mIncrease));
        }
        updateText();
        updateButtons();
    }

    private void updateButtons() {
        // Each button is enabled only while a step in its direction can still change the value.
        mMinus.setEnabled(mValue > mMin);
        mPlus.setEnabled(mValue < mMax);
    }

    private void updateText() {
        if (mFormatter != null) {
            // The formatter's text is parsed as HTML, so it may carry markup such as bold.
            mText.setText(Html.fromHtml(mFormatter.format(mValue)));
        } else {
            // Without a formatter the raw float is shown, e.g. "5000.0".
            mText.setText(String.valueOf(mValue));
        }
    }
}
