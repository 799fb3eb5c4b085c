/*
 * Builds a non-cancelable full-screen dialog around one LinearLayout that holds a horizontal
 * progress bar and a text label. Callers report load percentages with showProgress, switch to an
 * error message with showServerError, and pass each configuration change to onOrientationChange,
 * which turns the layout into a row or a column.
 */
package keks.pggames.org.vulkangame.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import keks.pggames.org.vulkangame.Globals;

/**
 * Full-screen dialog shown while the config loads: a progress bar and its percentage, or a
 * server error. Its bar and label stand in a column in portrait and in a row in landscape.
 */
public class LoadingDialog extends Dialog
{
	private final LinearLayout m_Layout;
	private final ProgressBar m_Progress;
	private final TextView m_Label;

	/**
	 * Globals.context must already be set when this runs, because the dialog and every view in it
	 * are built on that context.
	 */
	public static LoadingDialog createInstance()
	{
		return new LoadingDialog(Globals.context);
	}

	private LoadingDialog(Context context)
	{
		super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		// With cancel turned off, the back key cannot close the dialog, so it goes away only when
		// code dismisses it.
		setCancelable(false);

		m_Progress = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		// A maximum of 100 lets the value given to showProgress read directly as a percentage:
		// showProgress(40) fills 40 of 100.
		m_Progress.setMax(100);
		m_Label = new TextView(context);
		m_Label.setTextColor(Color.WHITE);
		m_Label.setPadding(16, 16, 16, 16);
		m_Label.setText("Loading...");

		m_Layout = new LinearLayout(context);
		m_Layout.setGravity(Gravity.CENTER);
		m_Layout.setPadding(32, 32, 32, 32);
		// The bar gets a fixed 400 px width, so it keeps its size in both row and column layouts.
		m_Layout.addView(m_Progress, new LinearLayout.LayoutParams(400, LinearLayout.LayoutParams.WRAP_CONTENT));
		m_Layout.addView(m_Label);
		// The orientation is set once here from the current configuration; later rotations reach
		// the layout only through onOrientationChange.
		onOrientationChange(context.getResources().getConfiguration().orientation);
		setContentView(m_Layout);
	}

	public void showProgress(int _Progress)
	{
		m_Progress.setProgress(_Progress);
		// The bar clamps the value to 0..100, but the label shows the raw number, for example
		// "40%".
		m_Label.setText(_Progress + "%");
	}

	public void showServerError()
	{
		// GONE frees the bar's space so the message stays centered on its own, and showProgress
		// never makes the bar visible again.
		m_Progress.setVisibility(View.GONE);
		m_Label.setText("Server error. Please try again later.");
	}

	public void onOrientationChange(int _Orientation)
	{
		// Every orientation other than landscape, including an undefined one, gives a column.
		m_Layout.setOrientation(_Orientation == Configuration.ORIENTATION_LANDSCAPE ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
	}
}
