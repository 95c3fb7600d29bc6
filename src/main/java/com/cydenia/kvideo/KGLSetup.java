package com.cydenia.kvideo;
// SKELETON: replaced by the real class
import android.app.Activity;
public class KGLSetup {
	public KGLSetup(Activity activity) { }
}
