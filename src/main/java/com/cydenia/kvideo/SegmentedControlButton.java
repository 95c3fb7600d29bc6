package com.cydenia.kvideo;
// SKELETON: replaced by the real class
import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;
public class SegmentedControlButton extends RadioButton {
	public SegmentedControlButton(Context context, AttributeSet attrs) { super(context, attrs); }
}
