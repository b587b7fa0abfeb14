/*
 * Shows a string array as single-text rows, reusing the recycled view when one is given.
 */
package in.renvalio.Yuki.tablet.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import in.renvalio.Yuki.tablet.R;

/**
 * Search suggestions, one title per row; getItem is the String. A null array counts as empty.
 */
public class SearchSuggestionAdapter extends BaseAdapter {

    private Context context;
    private String[] suggestions;

    public SearchSuggestionAdapter(Context context, String[] suggestions) {
        this.context = context;
        this.suggestions = suggestions;
    }

    @Override
    public int getCount() {
        return suggestions == null ? 0 : suggestions.length;
    }

    @Override
    public Object getItem(int i) {
        // Returns the raw String, so a click handler can cast the item straight to the suggestion
        // text.
        return suggestions == null ? null : suggestions[i];
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        // There is no ViewHolder here, so findViewById runs again on every bind, even for a reused
        // view.
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.search_suggestion_item, null);
        }
        ((TextView) view.findViewById(R.id.itemText)).setText(suggestions[i]);
        return view;
    }
}
