/*
 * Extends GridView with a constructor that takes only a Context and passes it on to GridView.
 */
package in.renvalio.Yuki.tablet.app;

import android.content.Context;
import android.view.View;
import android.widget.GridView;

public class GridViewWithHeaderFooter extends GridView {
    public GridViewWithHeaderFooter(Context context) {
        super(context);
    }

    public void addHeader(View v){

    }
}
