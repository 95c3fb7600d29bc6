/*
 * Fills one list row per Video, reusing rows through a RowHolder kept in each row's tag. getView
 * binds the holder to the current video and position, asks the listener for a missing thumbnail or
 * missing details, and then renders whatever is present. createHolder attaches the click,
 * long-press, accessory and swipe listeners once per row. Because those listeners read the holder
 * when they fire, a recycled row always reports the video it shows now, not the one it was created
 * for.
 */
package com.cydenia.kvideo;

import android.content.Context;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydenia.kvideo.CameraRequestHelper.Video;

import java.util.ArrayList;

/**
 * Adapter showing a row per video: thumbnail, name, date, time, duration and
 * the emergency mark. A row that shows a video without its thumbnail or details
 * asks the listener for them, and reports taps, long presses, horizontal swipes
 * and the accessory button back to the listener.
 */
public class VideoListAdapter extends ArrayAdapter<Video> {
	// a fling must cover this many dips sideways to count as a swipe
	private static final int SWIPE_MIN_DISTANCE_DIP = 100;

	private OnVideoListAdapterListener mListener;
	private LayoutInflater mInflater;
	/**
	 * In pixels: SWIPE_MIN_DISTANCE_DIP times the screen density, so 100 dip becomes 200 px at
	 * density 2.0.
	 */
	private float mSwipeMinDistance;

	/**
	 * Callbacks of the list rows
	 */
	public interface OnVideoListAdapterListener {
		public void OnVideoListAdapterRequestThumbnail(Video v);
		public void OnVideoListAdapterRequestDetails(Video v);
		public void OnVideoListAdapterClickedAccessory(Video v, int position);
		public void OnVideoListAdapterLongClick(Video v, int position);
		public void OnVideoListAdapterSwipe(Video v, int position);
		public void OnVideoListAdapterClick(Video v, int position);
	}

	/**
	 * The views of a row and the video it shows at the moment
	 */
	private class RowHolder {
		ImageView image;
		TextView name;
		TextView date;
		TextView time;
		TextView duration;
		View emergency;
		View accessory;
		/**
		 * Rewritten on every getView, so listeners set once in createHolder report the row's
		 * current video and position after recycling.
		 */
		Video video;
		int position;
	}

	public VideoListAdapter(Context context, ArrayList<Video> videos, OnVideoListAdapterListener listener) {
		super(context, R.layout.video, videos);
		mListener = listener;
		mInflater = LayoutInflater.from(context);
		mSwipeMinDistance = SWIPE_MIN_DISTANCE_DIP * context.getResources().getDisplayMetrics().density;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		RowHolder holder;
		if (row == null) {
			row = mInflater.inflate(R.layout.video, parent, false);
			// A recycled row must have come from this adapter, since its tag is cast back to a
			// RowHolder.
			holder = createHolder(row);
		} else {
			holder = (RowHolder)row.getTag();
		}

		Video v = getItem(position);
		holder.video = v;
		holder.position = position;

		// what is missing is asked for, unless it is on its way
		if (v.thumbnail == null && !v.downloading)
			mListener.OnVideoListAdapterRequestThumbnail(v);
		// If the listener neither sets the flag nor fills the field, the request is repeated each
		// time the row is rendered.
		if (v.details == null && !v.getting_details)
			mListener.OnVideoListAdapterRequestDetails(v);

		// local thumbnails are read at once, so the row is filled after the requests
		if (v.thumbnail != null)
			holder.image.setImageBitmap(v.thumbnail);
		else
			holder.image.setImageDrawable(null);
		holder.name.setText(v.name);
		// Without details the fields are blanked, so a recycled row shows nothing of the previous
		// video.
		if (v.details != null) {
			holder.date.setText(v.details.date);
			holder.time.setText(v.details.time);
			holder.duration.setText(v.details.duration);
			// INVISIBLE rather than GONE keeps the row's layout the same whether or not the mark
			// shows.
			holder.emergency.setVisibility(v.details.emergency ? View.VISIBLE : View.INVISIBLE);
		} else {
			holder.date.setText("");
			holder.time.setText("");
			holder.duration.setText("");
			holder.emergency.setVisibility(View.INVISIBLE);
		}
		return row;
	}

	/**
	 * Looks up the views of a new row and sets its listeners, which report the
	 * video the row shows when they fire.
	 */
	private RowHolder createHolder(View row) {
		final RowHolder holder = new RowHolder();
		holder.image = (ImageView)row.findViewById(R.id.list_video_image);
		holder.name = (TextView)row.findViewById(R.id.list_video_text);
		holder.date = (TextView)row.findViewById(R.id.list_video_date);
		holder.time = (TextView)row.findViewById(R.id.list_video_time);
		holder.duration = (TextView)row.findViewById(R.id.list_video_duration);
		holder.emergency = row.findViewById(R.id.emergOverlayView);
		holder.accessory = row.findViewById(R.id.accButton);
		row.setTag(holder);

		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.OnVideoListAdapterClick(holder.video, holder.position);
			}
		});
		row.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				mListener.OnVideoListAdapterLongClick(holder.video, holder.position);
				// Consuming the long press keeps the row from also reporting a click when the
				// finger lifts.
				return true;
			}
		});
		holder.accessory.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.OnVideoListAdapterClickedAccessory(holder.video, holder.position);
			}
		});

		final GestureDetector swipeDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// The first event can be null when the detector never saw the down event, so no
				// distance can be measured.
				if (e1 == null)
					return false;
				// The move must be longer than the minimum distance and faster sideways than
				// vertically. At density 2, a 250 px fling with velocities 1200 and 300 counts as
				// a swipe; a 150 px fling, or one mostly vertical, does not.
				if (Math.abs(e2.getX() - e1.getX()) > mSwipeMinDistance && Math.abs(velocityX) > Math.abs(velocityY)) {
					mListener.OnVideoListAdapterSwipe(holder.video, holder.position);
					return true;
				}
				return false;
			}
		});
		row.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The row still sees the touch (for its pressed state, tap and long press)
				// unless the touch ended in a swipe, which then is neither.
				if (swipeDetector.onTouchEvent(event)) {
					// Without these two calls the row could still fire a long press or stay
					// highlighted after the swipe was reported.
					v.cancelLongPress();
					v.setPressed(false);
					return true;
				}
				// Returning false leaves the event to the row's own handling, which produces the
				// pressed state, tap and long press.
				return false;
			}
		});
		return holder;
	}
}
