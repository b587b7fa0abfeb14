/*
 * Image view that turns a short press into a click callback. It records the animation clock at
 * ACTION_DOWN. At ACTION_UP it calls the OnImageClickListener only when the press lasted more than
 * 0 and at most 120 ms; longer presses count as drags.
 */
package org.taptwo.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

public class FlingImage extends ImageView {

	Context context;
	OnImageClickListener listener;

	public FlingImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	public FlingImage(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public FlingImage(Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * Static, so these timestamps are shared by every FlingImage instance.
	 */
	static long lastTime = 0;
	static long nowTime = 0;
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastTime = AnimationUtils.currentAnimationTimeMillis();
			// Returning true claims the gesture, so the view receives the matching ACTION_UP.
			return true;
		case MotionEvent.ACTION_UP: 
			nowTime = AnimationUtils.currentAnimationTimeMillis();
			Log.i("FlingImage", "time="+(nowTime-lastTime));
			if(nowTime - lastTime <=120 && nowTime - lastTime>0){
				Log.i("FlingImage", "click responsed!!");
				listener.OnImageClick(this);
			} else {
				Log.i("FlingImage", "click canceled!");
			}
			break;
		}
		return super.onTouchEvent(event);
	}

	public void setOnImageClickListener(OnImageClickListener listener) {
		this.listener = listener;
	}

}
