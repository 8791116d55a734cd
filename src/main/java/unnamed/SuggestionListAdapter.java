/*
 * Adapts a list of SuggestionItem to a WearableListView. onCreateViewHolder inflates
 * suggestion_list_item and keeps its circle and text views. onBindViewHolder copies the item's
 * text and icon into those views and stores the item on the holder, where getItem reads it back.
 */
package unnamed;

import android.content.Context;
import android.support.wearable.view.WearableListView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrero.unltd.mk.projectmarko.R;

import java.util.List;

/**
 * Binds the watch picker's rows, each a WearableListItemLayout with a circle and a text.
 */
public class SuggestionListAdapter extends WearableListView.Adapter {

    /**
     * Kept by reference, so getItemCount always follows the list's current size. Changes to the
     * caller's list only show after the adapter is notified.
     */
    private final List<SuggestionItem> suggestions;
    private final LayoutInflater inflater;

    public SuggestionListAdapter(List<SuggestionItem> suggestions, Context context) {
        this.suggestions = suggestions;
        this.inflater = LayoutInflater.from(context);
    }

    public static class SuggestionViewHolder extends WearableListView.ViewHolder {
        private final ImageView circle;
        private final TextView suggestion;
        /**
         * Set on every bind, so after recycling it names the row shown now; it is null before the
         * first bind.
         */
        private SuggestionItem item;

        public SuggestionViewHolder(View itemView) {
            super(itemView);
            circle = (ImageView) itemView.findViewById(R.id.circle);
            suggestion = (TextView) itemView.findViewById(R.id.suggestion);
        }

        public SuggestionItem getItem() {
            return item;
        }
    }

    @Override
    public WearableListView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SuggestionViewHolder(inflater.inflate(R.layout.suggestion_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(WearableListView.ViewHolder viewHolder, int position) {
        // The cast holds because onCreateViewHolder creates only SuggestionViewHolder instances.
        SuggestionViewHolder holder = (SuggestionViewHolder) viewHolder;
        holder.item = suggestions.get(position);
        holder.suggestion.setText(holder.item.getText());
        holder.circle.setImageResource(holder.item.getIcon());
    }

    @Override
    public int getItemCount() {
        return suggestions.size();
    }
}
