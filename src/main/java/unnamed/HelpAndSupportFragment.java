/*
 * Shows a help screen whose three rows open FAQs and a conversation through SupportLauncher, or
 * start TutorialActivity. Views and click handlers are wired in onCreateView. Each resume records
 * this screen as the active one, logs an analytics event and sets the host toolbar title. That
 * last step needs a MarkOActivity host.
 */
package unnamed;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.alrero.unltd.mk.projectmarko.R;
import com.alrero.unltd.mk.projectmarko.activity.MarkOActivity;
import com.alrero.unltd.mk.projectmarko.activity.TutorialActivity;

public class HelpAndSupportFragment extends BaseFragment {

    private final String tag = getClass().getSimpleName();

    private LinearLayout faqLayout, chatLayout, tutorialLayout;

    /**
     * The bundle is empty because this screen takes no arguments.
     */
    public static HelpAndSupportFragment newInstance() {
        HelpAndSupportFragment helpAndSupportFragment = new HelpAndSupportFragment();
        Bundle bundle = new Bundle();
        helpAndSupportFragment.setArguments(bundle);
        return helpAndSupportFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_help_and_support, container, false);

        faqLayout = (LinearLayout) v.findViewById(R.id.faqLayout);
        chatLayout = (LinearLayout) v.findViewById(R.id.chatLayout);
        tutorialLayout = (LinearLayout) v.findViewById(R.id.tutorialLayout);

        faqLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SupportLauncher.showFAQs(getActivity());
            }
        });

        chatLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SupportLauncher.showConversation(getActivity());
            }
        });

        tutorialLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), TutorialActivity.class);
                startActivity(intent);
            }
        });

        return v;
    }

    @Override
    public String getTitle() {
        return "Help and support";
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onResume() {
        super.onResume();

        // Index 4 is saved as the active fragment on every resume, so returning from the tutorial
        // rewrites it.
        AppPreferences.getInstance(getActivity()).setActiveFragment(4);

        // Tracked on each resume with no properties, so coming back from FAQs or the tutorial
        // counts as another open.
        analytics.track("Help and support open", null);

        ((MarkOActivity) getActivity()).getToolbar().setTitle(getString(R.string.help_and_support_title));
    }

}
