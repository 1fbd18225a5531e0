/*
 * Sets up the text view in every constructor so that it stays on one line and scrolls its text
 * sideways without end when the text is too long for the view; views built from XML and from code
 * behave the same.
 */
package org.ta.easy.view.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A one-line text view whose text scrolls by itself (marquee) when it does not fit; the view
 * marks itself selected, which is what the marquee needs besides focus.
 */
public class AutoScrollableTextView extends AppCompatTextView {

    public AutoScrollableTextView(Context context) {
        super(context);
        init();
    }

    public AutoScrollableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AutoScrollableTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.MARQUEE);
        // -1 repeats the marquee without end.
        setMarqueeRepeatLimit(-1);
        setHorizontallyScrolling(true);
        // A marquee only runs on a selected or focused view; selecting the view lets it scroll
        // without taking focus.
        setSelected(true);
    }
}
