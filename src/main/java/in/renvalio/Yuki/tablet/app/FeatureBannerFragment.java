/*
 * Declares an empty Fragment subclass with no behavior of its own.
 */
package in.renvalio.Yuki.tablet.app;

import android.app.Fragment;

public class FeatureBannerFragment extends Fragment {
}
