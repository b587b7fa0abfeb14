/*
 * Callback that FlingImage invokes with itself when a short tap ends.
 */
package org.taptwo.android.widget;

import android.view.View;

public interface OnImageClickListener {

	public void OnImageClick(View view);
}
