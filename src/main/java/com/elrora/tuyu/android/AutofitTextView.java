/*
 * Keeps a single-line TextView's text inside the view's inner width by stepping the text size down
 * from the size it had at construction. Text changes, size changes and setMinTextSize each call
 * refitText. refitText measures with a copy of the view's paint, so the view's own paint is
 * untouched while sizes are tried, and then applies the chosen size in pixels. The minimum stays 0
 * until setMinTextSize is called.
 */
package com.elrora.tuyu.android;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A one-line TextView that shrinks its text until it fits its width, never below the minimum
 * size given in sp.
 */
public class AutofitTextView extends TextView {

    /**
     * Ceiling in pixels; refitText always starts its search from here, so a shrink never lowers
     * the ceiling.
     */
    private float m_fMaxTextSize;
    private float m_fMinTextSize;

    public AutofitTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setSingleLine();
        // Read after super, so it holds the size from the layout attributes.
        m_fMaxTextSize = getTextSize();
    }

    public void setMinTextSize(int minSize)
    {
        // Converts sp to pixels so it compares with getTextSize; for example, 12 sp at a scaled
        // density of 2 gives 24 px.
        m_fMinTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, minSize, getResources().getDisplayMetrics());
        refitText();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter)
    {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        refitText();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        refitText();
    }

    private void refitText()
    {
        int nWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        // Not laid out yet (or still in the constructor): onSizeChanged fits it later.
        if (nWidth <= 0 || m_fMaxTextSize == 0)
            return;

        TextPaint paint = new TextPaint(getPaint());
        String strText = getText().toString();
        float fSize = m_fMaxTextSize;
        paint.setTextSize(fSize);
        // Steps down 1 px per pass; from 40 to a minimum of 24 that is at most 16 measurements.
        // The clamp stops a fractional minimum from being passed: from 25 with a minimum of 24.5,
        // the next size is 24.5, not 24.
        while (fSize > m_fMinTextSize && paint.measureText(strText) > nWidth)
        {
            fSize = Math.max(fSize - 1, m_fMinTextSize);
            paint.setTextSize(fSize);
        }
        setTextSize(TypedValue.COMPLEX_UNIT_PX, fSize);
    }
}
