/*
 * Shows tasks grouped by location in a RecyclerView. newInstance stores two JSON strings in the
 * arguments. onCreate parses them with Gson into a map from location-info id to task list and a
 * list of LocationInfo objects, and restores each object as a Place or PlaceType according to its
 * "kind" field. onCreate then appends a due-tasks group when the database returns tasks due for
 * reminder. onCreateView hands both collections to TasksSummaryAdapter. If either argument is
 * missing, both fields stay null and the adapter receives nulls.
 */
package unnamed;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alrero.unltd.mk.projectmarko.R;
import com.alrero.unltd.mk.projectmarko.activity.TasksSummaryActivity;
import com.alrero.unltd.mk.projectmarko.model.LocationInfo;
import com.alrero.unltd.mk.projectmarko.model.Place;
import com.alrero.unltd.mk.projectmarko.model.PlaceType;
import com.alrero.unltd.mk.projectmarko.model.Task;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.google.gson.typeadapters.RuntimeTypeAdapterFactory;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

public class TasksSummaryFragment extends BaseFragment {

    /** HashMap of Tasks by LocationInfo id */
    private HashMap<String, ArrayList<Task>> placesAndTasks;

    /** ArrayList of LocationInfos */
    private ArrayList<LocationInfo> locationInfos;

    private RecyclerView recyclerView;

    // Class to represent the due tasks group, which allows
    // us to easily treat it as a LocationInfo.
    class DueTasksLocation implements LocationInfo {

        /**
         * Only the enclosing fragment can create it, and onCreate does so only when there are due
         * tasks.
         */
        private DueTasksLocation() {
        }

        @Override
        public boolean isSingleLocation() {
            // The due-tasks group counts as a single location for any code that checks this.
            return true;
        }

        @Override
        public String getLocInfoId() {
            // This id is the key under which onCreate stores the due tasks in placesAndTasks,
            // which links the list entry to its tasks. A parsed entry with the same key would be
            // replaced by put.
            return "DueTasks";
        }
    }

    /**
     * The caller supplies both strings already serialized. onCreate reads them back under the same
     * two keys.
     */
    public static TasksSummaryFragment newInstance(String jsonSerializedLocInfoTasks, String jsonSerializedLocInfos) {

        TasksSummaryFragment fragment = new TasksSummaryFragment();
        Bundle args = new Bundle();

        args.putString("com.alrero.unltd.mk.projectmarkoEXTRA_TS_LOC_INFOS_TASKS", jsonSerializedLocInfoTasks);
        args.putString("com.alrero.unltd.mk.projectmarkoEXTRA_TS_LOC_INFOS", jsonSerializedLocInfos);

        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug("TasksSummaryFragment, in onCreate");
        // Both keys must be present. If either is missing, nothing is parsed and both collections
        // stay null.
        if(getArguments() != null && getArguments().containsKey("com.alrero.unltd.mk.projectmarkoEXTRA_TS_LOC_INFOS_TASKS") && getArguments().containsKey("com.alrero.unltd.mk.projectmarkoEXTRA_TS_LOC_INFOS")) {
            // The "kind" field in each JSON object picks the subclass: "PlaceType" or "Place". A
            // label not registered here cannot be deserialized as a LocationInfo.
            RuntimeTypeAdapterFactory<LocationInfo> locationInfoTypeAdapterFactory = RuntimeTypeAdapterFactory.of(LocationInfo.class, "kind").registerSubtype(PlaceType.class, "PlaceType").registerSubtype(Place.class, "Place");
            Gson gson = new GsonBuilder().registerTypeAdapterFactory(locationInfoTypeAdapterFactory).create();

            String locInfoTasksString = getArguments().getString("com.alrero.unltd.mk.projectmarkoEXTRA_TS_LOC_INFOS_TASKS");
            // The anonymous TypeToken subclass keeps the generic type, so Gson builds a HashMap of
            // ArrayList<Task> values and not raw maps.
            Type listType = new TypeToken<HashMap<String, ArrayList<Task>>>(){}.getType();
            Logger.debug("The locInfoTasksString is " + locInfoTasksString);

            placesAndTasks = gson.fromJson(locInfoTasksString, listType);
            Logger.debug("The locInfoTasksString after deserialization is is " + locInfoTasksString);

            String locInfosString = getArguments().getString("com.alrero.unltd.mk.projectmarkoEXTRA_TS_LOC_INFOS");
            Logger.debug("The locInfosString before deserialization is is " + locInfosString);

            // Uses the same Gson instance, so the runtime type factory applies to each element of
            // the list.
            locationInfos = gson.fromJson(locInfosString, new TypeToken<ArrayList<LocationInfo>>(){}.getType());
            Logger.debug("The locInfosString after deserialization is is " + locInfosString);

            // Add the overdue tasks group to the list.
            ArrayList<Task> overdueTasks = MarkoDatabaseHelper.getInstance(getActivity()).getTaskDao().getTasksDueForReminder();
            Logger.debug("overdueTasks is" + overdueTasks);
            // A null or empty result adds nothing. Example: 3 due tasks add the key "DueTasks"
            // mapped to those 3 tasks, and append the group as the last LocationInfo.
            if(overdueTasks != null && overdueTasks.size() > 0) {
                LocationInfo dueTasksLocation = new DueTasksLocation();
                placesAndTasks.put(dueTasksLocation.getLocInfoId(), overdueTasks);
                Logger.debug("placesAndTasks after overdue tasks is " + placesAndTasks);
                locationInfos.add(dueTasksLocation);
                Logger.debug("locationInfos after overdue tasks is " + locationInfos);
                Logger.debug("The locInfo id is " + dueTasksLocation.getLocInfoId());
            }
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.tasks_summary_fragment, container, false /* attachToRoot */);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.tasksSuggestedPlacesRecyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);



        // The cast requires the host Activity to be a TasksSummaryActivity. The collections passed
        // here are the ones onCreate prepared, including any due-tasks group.
        TasksSummaryAdapter adapter = new TasksSummaryAdapter((TasksSummaryActivity) getActivity(), placesAndTasks, locationInfos);
        Logger.debug("The placesAndTasks " + placesAndTasks);
        Logger.debug("The locationInfos " + locationInfos);
        Logger.debug("The adapter is " + adapter);

        recyclerView.setAdapter(adapter);
        return rootView;
    }

    @Override
    public String getTitle() {
        return getString(R.string.tasks_summary_fragment_title);
    }
}
