/*
 * Declares an abstract support-library Fragment base with no added members.
 */
package in.renvalio.Yuki.tablet.app;

import android.support.v4.app.Fragment;

public abstract class BaseFragment extends Fragment{

}
