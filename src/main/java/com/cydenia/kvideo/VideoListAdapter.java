package com.cydenia.kvideo;
// SKELETON: replaced by the real class
import android.content.Context;
import android.widget.ArrayAdapter;
import com.cydenia.kvideo.CameraRequestHelper.Video;
import java.util.ArrayList;
public class VideoListAdapter extends ArrayAdapter<Video> {
	public interface OnVideoListAdapterListener {
		public void OnVideoListAdapterRequestThumbnail(Video v);
		public void OnVideoListAdapterRequestDetails(Video v);
		public void OnVideoListAdapterClickedAccessory(Video v, int position);
		public void OnVideoListAdapterLongClick(Video v, int position);
		public void OnVideoListAdapterSwipe(Video v, int position);
		public void OnVideoListAdapterClick(Video v, int position);
	}
	public VideoListAdapter(Context context, ArrayList<Video> videos, OnVideoListAdapterListener listener) { super(context, 0, videos); }
}
