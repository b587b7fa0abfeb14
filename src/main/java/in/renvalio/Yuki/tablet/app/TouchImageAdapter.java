/*
 * ViewPager adapter that inflates a new view for each page and loads one image into it. The view
 * itself is the page's key, so isViewFromObject compares by identity and destroyItem removes that
 * same view.
 */
package in.renvalio.Yuki.tablet.app;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import in.renvalio.Yuki.tablet.R;
import in.renvalio.Yuki.tablet.data.Image;

/**
 * One page per image of a topic, each showing the full-size image.
 */
public class TouchImageAdapter extends PagerAdapter {

    private Activity activity;
    private Image[] images;

    public TouchImageAdapter(Activity activity, Image[] images) {
        this.activity = activity;
        this.images = images;
    }

    public Object getItem(int position) {
        return images[position];
    }

    @Override
    public int getCount() {
        // Reads length directly, so the array passed to the constructor must not be null.
        return images.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself, so comparing by identity is enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Inflated without attaching, so that it is added to the container exactly once, by the
        // addView call below.
        View view = activity.getLayoutInflater().inflate(R.layout.imageviewer_item, container, false);
        ImageView imageView = (ImageView) view.findViewById(R.id.touchImageView);
        Picasso.with(activity).load(images[position].getUrl()).placeholder(R.drawable.global_thumb).into(imageView);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the view that instantiateItem returned, so the cast always holds.
        container.removeView((View) object);
    }
}
