/*
 * Adapts a list of countries for a spinner-style widget: the closed view shows only the selected
 * country's flag, and drop-down rows show flag, name and dialing code. The adapter starts empty,
 * so callers fill it through the inherited add methods.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrero.unltd.mk.projectmarko.R;
import com.alrero.unltd.mk.projectmarko.model.Country;

public class CountryAdapter extends ArrayAdapter<Country> {

    static class CountryViewHolder {
        public ImageView flagView;
        public TextView nameView;
        public TextView codeView;
    }

    private LayoutInflater inflater;

   public CountryAdapter(Context context) {
        super(context, 0);
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Drop-down rows keep their three views in a holder tagged on the row, so recycled rows skip
     * lookups. A null item leaves a recycled row showing its previous contents.
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        CountryViewHolder holder;
        if(convertView == null){
            convertView = inflater.inflate(R.layout.item_country_drop_phone_verif, parent, false);
            holder = new CountryViewHolder();
            holder.flagView = (ImageView) convertView.findViewById(R.id.countryFlag);
            holder.nameView = (TextView) convertView.findViewById(R.id.countryName);
            holder.codeView = (TextView) convertView.findViewById(R.id.countryCode);
            convertView.setTag(holder);
        }else{
            holder = (CountryViewHolder) convertView.getTag();
        }
        Country item = getItem(position);
        if (item != null){
            holder.nameView.setText(item.getName());
            holder.codeView.setText(item.getCountryCodeStr());
            holder.flagView.setImageResource(item.getResId());
        }
        return convertView;
    }

    /**
     * The closed view sets only the flag and looks it up with findViewById on every call instead
     * of using a holder.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Country item = getItem(position);
        if(convertView == null){
            convertView = inflater.inflate(R.layout.item_country_phone_verif,null);
        }
        ImageView flag = (ImageView) convertView.findViewById(R.id.countryFlag);
        flag.setImageResource(item.getResId());

        return convertView;
    }
}
