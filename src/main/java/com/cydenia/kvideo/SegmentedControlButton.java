/*
 * Radio button restyled as a segmented control segment, for use in layouts through the
 * two-argument constructor.
 */
package com.cydenia.kvideo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.RadioButton;

/**
 * One segment of a segmented control: a RadioButton of a RadioGroup shown as a
 * flat button with its text centred and no radio circle. Its background (set in
 * the layout) tells the checked, unchecked and disabled segments apart.
 */
public class SegmentedControlButton extends RadioButton {

	public SegmentedControlButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// A null button drawable removes the radio circle, so only the background and the text
		// remain.
		setButtonDrawable(null);
		setGravity(Gravity.CENTER);
	}
}
