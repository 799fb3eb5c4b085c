/*
 * A TextView whose constructor sets 24sp bold text after the XML attributes are applied, so any
 * size or style given in layout XML is overridden.
 */
package keks.pggames.org.vulkangame.labels;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Big bold label, used for the reward timers.
 */
public class TextViewBig extends TextView
{
	public TextViewBig(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
		setTypeface(Typeface.DEFAULT_BOLD);
	}
}
