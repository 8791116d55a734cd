/*
 * Shows a list of strings, one per row of the recurrent_item layout, by feeding its own backing
 * list to the shared TextListAdapter row handling.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alrero.unltd.mk.projectmarko.R;

import java.util.List;

/**
 * Presents data in TextListAdapter
 * See {@link unnamed.TextListAdapter}
 */
public class RecurrentItemAdapter extends TextListAdapter {
    private List<String> items;

    public RecurrentItemAdapter(Context context, List<String> recurrentItems) {
        super(context, R.layout.recurrent_item, 0);
        // Tells the base which view in the row holds the item text.
        setItemTextResource(R.id.time);
        items = recurrentItems;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        // The base builds or recycles the row. The text is then set from items, and the TextView
        // is stored as the row's tag.
        View v = super.getView(position, convertView, parent);

        TextView textView = (TextView)v.findViewById(R.id.time);
        textView.setText(items.get(position));

        v.setTag(textView);

        return v;
    }

    @Override
    public int getCount() {
        // The row count follows the supplied list, not anything held by the base.
        return items.size();
    }

    @Override
    protected CharSequence getItemText(int position) {
        return items.get(position);
    }
}
