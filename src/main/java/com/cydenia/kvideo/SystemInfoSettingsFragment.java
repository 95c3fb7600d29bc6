package com.cydenia.kvideo;
// SKELETON: replaced by the real class
import android.support.v4.app.Fragment;
public class SystemInfoSettingsFragment extends Fragment {
}
