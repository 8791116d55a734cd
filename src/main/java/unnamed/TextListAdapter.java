/*
 * Base adapter for text rows. Subclasses supply getItemText, and getCount from BaseAdapter.
 * getItem returns the same text and the item id is the position. getView reuses convertView when
 * one is given and sets only the text view found by itemTextResource.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * A list of texts, each row inflated from itemLayout with its text in the view itemTextResource.
 */
public abstract class TextListAdapter extends BaseAdapter {

    private final Context context;
    private final int itemLayout;
    /**
     * Not final, so setItemTextResource can switch the target view; a new id applies to rows drawn
     * afterwards. The id must exist in itemLayout, or findViewById gives null and setText throws.
     */
    private int itemTextResource;

    public TextListAdapter(Context context, int itemLayout, int itemTextResource) {
        this.context = context;
        this.itemLayout = itemLayout;
        this.itemTextResource = itemTextResource;
    }

    public void setItemTextResource(int itemTextResource) {
        this.itemTextResource = itemTextResource;
    }

    protected abstract CharSequence getItemText(int position);

    @Override
    public Object getItem(int position) {
        return getItemText(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(itemLayout, parent, false);
        ((TextView) view.findViewById(itemTextResource)).setText(getItemText(position));
        return view;
    }
}
