/*
 * Base fragment that gives every subclass an analytics handle, fetched in onCreate and again in
 * onResume and flushed in onDestroy, so it is set before any onCreateView runs. It also has
 * helpers to enable or disable a whole view tree and to wrap string pairs as JSONObjects, and each
 * subclass must supply a title.
 */
package unnamed;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import com.alrero.unltd.mk.projectmarko.R;
import com.dd.CircularProgressButton;

import java.util.HashMap;

import org.json.JSONObject;

public abstract class BaseFragment extends Fragment {

    protected Analytics analytics;

	/**
	 * Walks the tree depth-first; a null parent means the fragment's own root view. Progress
	 * buttons only change clickability, while other views change enabled state. If there is no
	 * root view yet, the NullPointerException is caught and nothing changes.
	 */
	protected void setChildrenEnabled(ViewGroup parent, boolean isEnabled) {
        if (parent == null) {
            parent = (ViewGroup) getView();
        }
        try {
            int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);
                if (child instanceof CircularProgressButton) {
                    child.setClickable(isEnabled);
                } else {
                    child.setEnabled(isEnabled);
                }
                if (child instanceof ViewGroup) {
                    setChildrenEnabled((ViewGroup) child, isEnabled);
                }

            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analytics = Analytics.getInstance(getActivity(), getString(R.string.mix_panel_token));
    }

    @Override
    public void onResume() {
        super.onResume();
        analytics = Analytics.getInstance(getActivity(), getString(R.string.mix_panel_token));
        Logger.log("Setting mixpanel " + analytics);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        analytics.flush();
    }

    abstract public String getTitle();

    /**
     * Builds a single-entry object: ("success", "true") gives {"success":"true"}.
     */
    public JSONObject createJson(String key, String value) {
        HashMap<String, String> map = new HashMap<>();
        map.put(key, value);
        return new JSONObject(map);
    }

    public JSONObject toJson(HashMap<String, String> map) {
        return new JSONObject(map);
    }
}
