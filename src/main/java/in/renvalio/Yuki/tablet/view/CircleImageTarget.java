/*
 * Acts as a Picasso target for a CircleImageView: a loaded bitmap is set on the view, while
 * failure and preparation leave the view as it is.
 */
package in.renvalio.Yuki.tablet.view;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.usepropeller.routable.Router;

import in.renvalio.Yuki.tablet.R;
import in.renvalio.Yuki.tablet.misc.TrackUtil;

public class CircleImageTarget implements Target {
  private CircleImageView imageView;
  private String userId;
  private String prefix;

  /**
   * The user id and tracking prefix come from tags set on the view beforehand; with no user id the
   * avatar gets no click handler.
   */
  public CircleImageTarget(CircleImageView imageView) {
    this.imageView = imageView;
    this.userId = (String) imageView.getTag(R.id.userImage);
    this.prefix = (String) imageView.getTag(R.id.name);
    if (!TextUtils.isEmpty(userId)) {
      bindUserHome();
    }
  }

  private void bindUserHome() {
    this.imageView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Opens the user's page through the router, for example user/42, and logs avatar.click
        // only when a prefix tag exists.
        String url = "user/" + userId;
        Router.sharedRouter().open(url);
        if (!TextUtils.isEmpty(prefix)) {
          TrackUtil.trackEvent(prefix, "avatar.click");
        }
      }
    });
  }

  @Override
  public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
    this.imageView.setImageBitmap(bitmap);
  }

  @Override
  public void onBitmapFailed(Drawable drawable) { }

  @Override
  public void onPrepareLoad(Drawable drawable) { }
}
