package in.renvalio.Yuki.tablet.app;

import android.support.v4.app.FragmentActivity;

/**
 * Common base for the app's activities; adds nothing to FragmentActivity. onCreate sets no
 * content, so subclasses may still call requestWindowFeature after super.onCreate.
 */
public abstract class BaseActivity extends FragmentActivity {

}
