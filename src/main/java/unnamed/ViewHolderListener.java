package unnamed;

import android.support.v7.widget.RecyclerView;

public interface ViewHolderListener {

    void onViewHolderSelected(RecyclerView.ViewHolder holder);

}
