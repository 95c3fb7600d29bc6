package com.cydenia.kvideo;
// SKELETON: replaced by the real class
public class VideoPlayerActivity extends ApplicationSessionFragmentActivity {
}
