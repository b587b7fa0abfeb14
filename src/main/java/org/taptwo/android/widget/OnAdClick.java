/*
 * Callback that receives the index of the tapped banner image.
 */
package org.taptwo.android.widget;

public interface OnAdClick {

	public void OnAdClick(int position);
}
