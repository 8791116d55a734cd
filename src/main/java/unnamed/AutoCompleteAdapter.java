/*
 * Feeds an autocomplete dropdown with suggestions that mix local category entries and Google
 * Places predictions. When the widget filters, performFiltering runs on the Filter's worker
 * thread. It collects up to two matching categories and then blocks while it waits for place
 * predictions. publishResults swaps the combined list into items and tells the widget to redraw.
 * getCount, getItem and getView all read items. ItemViewHolder draws each row and switches the
 * icon and label depending on whether the entry is a category.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alrero.unltd.mk.projectmarko.R;
import com.alrero.unltd.mk.projectmarko.model.AutoCompleteItem;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

public class AutoCompleteAdapter extends ArrayAdapter implements Filterable {

    /**
     * Local entries searched by filterCategories on every query, in their stored order.
     */
    private ArrayList<AutoCompleteItem> categoryItems;
    /**
     * Bounds and filter are passed unchanged to every place prediction request.
     */
    private LatLngBounds bounds;
    /**
     * Current suggestions that the dropdown reads; publishResults replaces the whole list and
     * never edits it in place.
     */
    private ArrayList<AutoCompleteItem> items = new ArrayList<AutoCompleteItem>();
    private AutocompleteFilter autocompleteFilter;

    private LayoutInflater inflater;

    public AutoCompleteAdapter(Context context, int resource, LatLngBounds bounds,
                               AutocompleteFilter autocompleteFilter, ArrayList<AutoCompleteItem> categoryItems) {
        // The resource id only reaches ArrayAdapter; getView inflates its own row layout instead.
        super(context, resource);

        this.bounds = bounds;
        this.autocompleteFilter = autocompleteFilter;
        this.categoryItems = categoryItems;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Reads from items rather than ArrayAdapter's own storage, which this class never fills.
     */
    @Override
    public Object getItem(int i) {
        return getAutoCompleteItem(i);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemViewHolder holder = null;

        // A new row inflates the layout and stores its holder in the tag. Recycled rows reuse that
        // tag, so the view lookups run once per row view.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_autocomplete, parent, false);
            holder = new ItemViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ItemViewHolder) convertView.getTag();
        }

        holder.bind(getAutoCompleteItem(position));

        return convertView;
    }

    /**
     * items stays empty until the first non-empty filter result is published.
     */
    @Override
    public int getCount() {
        return items.size();
    }

    public AutoCompleteItem getAutoCompleteItem(int position) {
        // Positions outside items throw IndexOutOfBoundsException.
        return items.get(position);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // A null constraint leaves count at 0, which publishResults treats as no
                // suggestions.
                FilterResults results = new FilterResults();
                if (constraint != null) {
                    final ArrayList<AutoCompleteItem> resultList = new ArrayList<>();

                    Logger.debug("The results in the begining " + resultList);

                    // Categories are added first, so they always lead the list ahead of place
                    // predictions.
                    ArrayList<AutoCompleteItem> categories = filterCategories(constraint);
                    resultList.addAll(categories);

                    Logger.debug("The results after categories autocomplete " + resultList);

                    // Blocking is allowed here because this runs off the UI thread. A null return
                    // leaves only categories. Example: two matching categories and five
                    // predictions give seven entries, with the categories at positions 0 and 1.
                    ArrayList<AutoCompleteItem> suggestions = fetchPlacePredictions(constraint);
                    if (suggestions != null) {
                        resultList.addAll(suggestions);
                    }

                    Logger.debug("The results after places autocomplete " + resultList);

                    if (resultList != null) {
                        results.values = resultList;
                        results.count = resultList.size();
                    }
                }

                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // An empty result does not replace items; the widget is only told that the data
                // set is invalid.
                if (results != null && results.count > 0) {
                    // The cast matches what performFiltering stores in values.
                    AutoCompleteAdapter.this.items = (ArrayList<AutoCompleteItem>) results.values;
                    Logger.debug("Before notifyDataSetChanged");
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }

    /**
     * Returns the predictions converted to items. Returns null when the client is not connected,
     * when the call status is not a success, or when any exception is thrown.
     */
    private ArrayList<AutoCompleteItem> fetchPlacePredictions(CharSequence constraint) {
        try {
            if (LocationClient.getInstance().getApiClient().isConnected()) {
                Logger.info("Starting autocomplete query for: " + constraint);
                PendingResult<AutocompletePredictionBuffer> results =
                        Places.GeoDataApi.getAutocompletePredictions(
                                LocationClient.getInstance().getApiClient(),
                                constraint.toString(),
                                bounds, autocompleteFilter);

                // Wait for predictions, set the timeout.
                AutocompletePredictionBuffer autocompletePredictions = results
                        .await(60, TimeUnit.SECONDS);


                // On failure the buffer is released before returning, just as it is on the success
                // path.
                final Status status = autocompletePredictions.getStatus();
                if (!status.isSuccess()) {
                    Logger.error("Error getting autocomplete prediction API call: " + status.toString());
                    autocompletePredictions.release();
                    return null;
                }

                Logger.info("Query completed. Received " + autocompletePredictions.getCount()
                        + " predictions.");
                Iterator<AutocompletePrediction> iterator = autocompletePredictions.iterator();
                // Capacity is preset to the prediction count, so the list never needs to grow.
                ArrayList<AutoCompleteItem> resultList = new ArrayList<>(autocompletePredictions.getCount());

                while (iterator.hasNext()) {
                    AutocompletePrediction prediction = iterator.next();
                    // Only the description text and place id are copied out, so the items stay
                    // usable after the buffer is released.
                    AutoCompleteItem item = new AutoCompleteItem(prediction.getDescription(), prediction.getPlaceId());
                    resultList.add(item);
                    Logger.debug("For the prediction " + prediction.getDescription() + " place types are " + prediction.getPlaceTypes());
                }

                autocompletePredictions.release();

                return resultList;
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }

        // Reached both when the client is not connected and after a caught exception.
        Logger.error("Google API client is not connected for autocomplete query.");
        return null;
    }

    /**
     * Case-insensitive substring match that stops after two hits. Example: with Bakery, Bank and
     * Bar and the constraint "BA", only Bakery and Bank are returned.
     */
    private ArrayList<AutoCompleteItem> filterCategories(CharSequence constraint) {
        ArrayList<AutoCompleteItem> results = new ArrayList<>();
        for (AutoCompleteItem item : categoryItems) {
            if (item.getDescription().toLowerCase().contains(constraint.toString().toLowerCase()))
                results.add(item);

            // The check comes after the add, so the result never holds more than two items.
            if (results.size() == 2)
                break;
        }

        return results;
    }

    class ItemViewHolder {
        private TextView titleView;
        private TextView indicatorView;
        private ImageView iconView;
        private LinearLayout rootLayout;

        public ItemViewHolder(View view) {
            titleView = (TextView) view.findViewById(R.id.autoCompleteItemTextView);
            indicatorView = (TextView) view.findViewById(R.id.autoCompleteItemIndicator);
            iconView = (ImageView) view.findViewById(R.id.autoCompleteItemImageView);
            rootLayout = (LinearLayout) view;
        }

        /**
         * Both branches set the icon visibility and the indicator text, because a recycled row may
         * still show the other kind's state.
         */
        public void bind(AutoCompleteItem item) {
            if (!item.isCategory()) {
                iconView.setVisibility(View.GONE);
                indicatorView.setText(R.string.autocomplete_indicator_place);
            } else {
                iconView.setVisibility(View.VISIBLE);
                Context context = iconView.getContext();
                Resources resources = context.getResources();
                String iconName = item.getIconResource();
                // The category's icon is looked up at runtime by drawable name in the app package.
                int resourceId = resources.getIdentifier(iconName, "drawable", iconView.getContext().getPackageName());
                iconView.setImageResource(resourceId);
                indicatorView.setText(R.string.autocomplete_indicator_category);
            }

            titleView.setText(item.getDescription());
        }
    }


}
