/*
 * Shows a rotating banner of images, loaded from URLs, inside a ViewFlow. setResourceBitmap builds
 * one FlingImage per URL, gives each its index as its view id, and installs an adapter over that
 * list. startFlipping posts a delayed message. Its handler selects the current index, advances it
 * with wraparound and reposts itself every 3500 ms until stopFlipping is called. Taps that each
 * FlingImage detects pass through imageClickListener to the OnAdClick listener as the image's
 * index.
 */
package org.taptwo.android.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class AdFling extends ViewFlow {
	/**
	 * Index the next timer tick will select; it is reset to 0 whenever new images are set.
	 */
	int currentItem = 0;
	/**
	 * Tags flip ticks so removeMessages cancels only these.
	 */
	int flipMessage = 4608;
	int count = 0;
	List<FlingImage> imageViews;
	boolean isFlipingStart = false;
	public AdFling(Context context) {
		super(context);
		init(context);
	}

	public AdFling(Context context, int sideBuffer) {
		super(context, sideBuffer);
		init(context);
	}

	public AdFling(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context){
		this.context = context;
	}
	/**
	 * Queues one flip tick 3500 ms ahead; each tick queues the next only while flipping is on.
	 */
	private void SendMsg() {
		Message msg = new Message();
		msg.what = flipMessage;
		mHandler.sendMessageDelayed(msg, 3500);
	}

	public void startFlipping() {
		// Clearing pending ticks first keeps repeated starts from stacking several timers.
		mHandler.removeMessages(flipMessage);
		SendMsg();
		isFlipingStart = true;
	}

	public void stopFlipping() {
		mHandler.removeMessages(flipMessage);
		isFlipingStart = false;
	}

	public void setResourceBitmap(String [] imageUrls) {
		count = imageUrls.length;
		currentItem = 0;
		imageViews = new ArrayList<FlingImage>();
		FlingImage imageView;
		for(int i=0; i < count; i++){
			imageView = new FlingImage(context);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// The id doubles as the position, so the click callback can report which image was
			// tapped.
			imageView.setId(i);
			imageView.setOnImageClickListener(imageClickListener);
			imageViews.add(imageView);
			Picasso.with(context).load(imageUrls[i]).into(imageView);
		}
		setAdapter(new Adapter());
	}
	
	  OnImageClickListener imageClickListener = new OnImageClickListener (){
		@Override
		public void OnImageClick(View view) {
			if(adClick != null)
				adClick.OnAdClick(view.getId());
		}		  
	  };
	
    OnAdClick adClick;
	
	public void setOnAdClick(OnAdClick listener) {
		this.adClick = listener;
	}

	Context context;

	private class Adapter extends BaseAdapter {
		public Adapter() {
		}

		@Override
		public int getCount() {
			return count;
		}

		@Override
		public Object getItem(int position) {
			return imageViews == null ? null : imageViews.get(position);
		}

		@Override
		public long getItemId(int id) {
			return id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(position > imageViews.size())
				return null;
			return imageViews.get(position);
		}
	}

	/**
	 * Example with three images: ticks select 0, 1, 2, then currentItem wraps so the next tick
	 * selects 0 again.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == flipMessage) {
				AdFling.this.setSelection(currentItem);
				currentItem++;
				if (currentItem >= count) {
					currentItem = 0;
				}
				if (isFlipingStart)
					SendMsg();
			}
		};
	};

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}
	
}
