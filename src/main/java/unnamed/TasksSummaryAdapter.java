/*
 * Shows one card per location or place category, each listing the tasks stored under that entry's
 * id in tasksByLocation. The entry with id DueTasks gets a styled header, and each of its tasks
 * gets a line with its due time, with overdue reminders marked in red. Each task's members line
 * starts with the current user's label and appends the other users' first names, with the creator
 * in bold and the reserver in red. The current user is loaded once from the user DAO in the
 * constructor and is then read by bindMembers.
 */
package unnamed;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alrero.unltd.mk.projectmarko.R;
import com.alrero.unltd.mk.projectmarko.activity.TasksSummaryActivity;
import com.alrero.unltd.mk.projectmarko.model.LocationInfo;
import com.alrero.unltd.mk.projectmarko.model.Place;
import com.alrero.unltd.mk.projectmarko.model.PlaceType;
import com.alrero.unltd.mk.projectmarko.model.Task;
import com.alrero.unltd.mk.projectmarko.model.User;

import java.util.ArrayList;
import java.util.HashMap;

public class TasksSummaryAdapter extends RecyclerView.Adapter<TasksSummaryAdapter.TasksSummaryViewHolder> {

    private TasksSummaryActivity activity;
    /**
     * Maps a LocationInfo id to its tasks. Every id in locations needs an entry, or iterating the
     * tasks during binding fails on null.
     */
    private HashMap<String, ArrayList<Task>> tasksByLocation;
    private ArrayList<LocationInfo> locations;
    private boolean dueHeaderShown = false;
    private User currentUser;
    public TasksSummaryAdapter(TasksSummaryActivity activity, HashMap<String, ArrayList<Task>> tasksByLocation
                                , ArrayList<LocationInfo> locations) {
        this.activity = activity;
        this.tasksByLocation = tasksByLocation;
        this.locations = locations;

        // Loaded once, so later changes to the stored current user are not seen by this adapter.
        currentUser = MarkoDatabaseHelper.getInstance(activity).getUserDao().getCurrentUser();
    }

    @Override
    public TasksSummaryViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        CardView card = (CardView) LayoutInflater.from(viewGroup.getContext())
                                    .inflate(R.layout.tasks_summary_item, viewGroup, false);
        TasksSummaryViewHolder holder = new TasksSummaryViewHolder(card, viewGroup);

        return holder;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so a holder is only reused for the same position.
        // This keeps the due header styling from appearing on other cards.
        return position;
    }

    private void styleDueHeader(TextView header) {
        header.setBackgroundColor(activity.getResources().getColor(R.color.dueTasksBackColor));
        // Padding and drawable padding are raw pixel values, not density-scaled.
        header.setPadding(50, 0, 0, 0);
        header.setCompoundDrawablesWithIntrinsicBounds(R.drawable.summary_scren_clock_icon, 0, 0, 0);
        header.setCompoundDrawablePadding(50);
        header.setText(R.string.due_tasks_title);
        dueHeaderShown = true;
    }

    @Override
    public void onBindViewHolder(TasksSummaryViewHolder tasksSummaryViewHolder, int position) {

        LocationInfo location = locations.get(position);
        ArrayList<Task> tasks = tasksByLocation.get(location.getLocInfoId());
        Logger.debug("Tasks in card Adapter is" + tasks);

        // Single-location entries are cast to Place, except the DueTasks entry. Other entries are
        // cast to PlaceType and show their first description.
        if (location.isSingleLocation()) {
            if (location.getLocInfoId().equals("DueTasks")) {
                styleDueHeader(tasksSummaryViewHolder.titleView);
                tasksSummaryViewHolder.titleView.setText(R.string.due_tasks_title);
            }
            else
                tasksSummaryViewHolder.titleView.setText(((Place) location).getName());
        } else {
            tasksSummaryViewHolder.titleView.setText(((PlaceType) location).getDescriptions().get(0).getDescription());
        }

        // Cleared first, because a reused holder still holds the task rows from its previous bind.
        tasksSummaryViewHolder.tasksContainer.removeAllViews();

        for (final Task task : tasks) {
            LayoutInflater layoutInflater = LayoutInflater.from(tasksSummaryViewHolder.cardContainer.getContext());
            // Inflated against the RecyclerView parent for layout params but not attached to it;
            // the row is added to the card's container below.
            LinearLayout taskView = (LinearLayout)layoutInflater.inflate(R.layout.tasks_summary_task_item,
                    tasksSummaryViewHolder.cardContainer, false);

            TextView title = (TextView)taskView.findViewById(R.id.tasksSummaryItemTitle);
            TextView members = (TextView)taskView.findViewById(R.id.tasksSummaryItemMembers);
            TextView created = (TextView)taskView.findViewById(R.id.tasksSummaryItemCreated);
            ImageView icon = (ImageView)taskView.findViewById(R.id.tasksSummaryItemIcon);

            title.setText(task.getText());
            bindMembers(task, members);
            bindIcon(task, icon);

            // Due rows are recognised by comparing the card title with the due title string.
            if (tasksSummaryViewHolder.titleView.getText().toString().
                    contentEquals(activity.getResources().getString(R.string.due_tasks_title))) {
                created.setVisibility(View.VISIBLE);
                // A reminder time before now reads as overdue in bold red. Otherwise the line
                // shows the due-today text followed by the reminder time as HH:mm.
                if (task.getReminderDate().getTime() < System.currentTimeMillis()) {
                    created.setText(activity.getResources().getString(R.string.due_tasks_overdue));
                    created.setTypeface(Typeface.DEFAULT_BOLD);
                    created.setTextColor(Color.RED);
                }
                else {
                    String timeReminder = task.getTimeReminder("HH:mm");
                    created.setText(activity.getResources().getString(R.string.due_tasks_due_today) + " " + timeReminder);
                }
            }

            tasksSummaryViewHolder.tasksContainer.addView(taskView);

            taskView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes true to openTask with the task captured for this row.
                    activity.openTask(task, true);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return locations.size();
    }

    /**
     * Builds the members text and styles the creator and reserver spans. Example: with the label
     * "Me", creator Ana and reserver Bo (neither the current user), the text is "Me, Ana, Bo".
     * Bold then covers 4–7 and red covers 9–11.
     */
    public void bindMembers(Task task, TextView membersView) {
        String members = activity.getString(R.string.me);

        int startPositionCreatedBy = 0;
        // Covers the label, 0 to its length, when the current user created the task. Otherwise the
        // span is an empty 0–0, which a later match may replace.
        int endPositionCreatedBy = task.getCreatedBy() == currentUser.getGlobalId() ? members.length() : 0;

        int startPositionReservedBy = 0;
        int endPositionReservedBy = task.getReservedBy() == currentUser.getGlobalId() ? members.length() : 0;
        for (User user : task.getUsersOnTask()) {
            // The current user is skipped because the opening label already stands for them.
            if (user.getGlobalId() != currentUser.getGlobalId()) {
                members += ", ";
                if (task.getCreatedBy() == user.getGlobalId()) {
                    startPositionCreatedBy = members.length();
                    endPositionCreatedBy = members.length() + user.getFirstName().length();
                }

                if (task.getReservedBy() == user.getGlobalId()) {
                    startPositionReservedBy = members.length();
                    endPositionReservedBy = members.length() + user.getFirstName().length();
                }

                members += user.getFirstName();
            }
        }

        membersView.setText(members);

        StyleSpan boldCreatedBy = new StyleSpan(Typeface.BOLD);
        ForegroundColorSpan redReservedBy = new ForegroundColorSpan(Color.RED);
        SpannableStringBuilder str = new SpannableStringBuilder(members);

        // With no matching creator or reserver, the span stays 0–0 and styles nothing.
        str.setSpan(boldCreatedBy, startPositionCreatedBy, endPositionCreatedBy, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        str.setSpan(redReservedBy, startPositionReservedBy, endPositionReservedBy,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        membersView.setText(str, TextView.BufferType.SPANNABLE);
    }

    /**
     * Chooses the same icons as the task list cards: a place-type drawable found by name, a pin
     * for a set place, or the text icon.
     */
    public void bindIcon(Task task, ImageView iconView) {
        if (task.getPlaceType() != null) {
            Resources resources = activity.getResources();
            String iconName = task.getPlaceType().getTaskIconResource();
            int resourceId = resources.getIdentifier(iconName, "drawable", activity.getPackageName());

            Logger.debug("The critical category is %s", task.getPlaceType());

            iconView.setImageResource(resourceId);
        } else if (task.getPlace() != null) {
            iconView.setImageResource(R.drawable.pin);
        } else {
            iconView.setImageResource(R.drawable.task_screen_text_icon);
        }
    }

    /**
     * cardContainer holds the RecyclerView parent and is used only as the inflation parent for
     * task rows.
     */
    public static class TasksSummaryViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout tasksContainer;
        public TextView titleView;
        public ViewGroup cardContainer;

        public TasksSummaryViewHolder(CardView card, ViewGroup parent) {
            super(card);
            tasksContainer = (LinearLayout)card.findViewById(R.id.tasksSummaryTasksContainer);
            titleView = (TextView)card.findViewById(R.id.tasksSummaryCardTitle);
            cardContainer = parent;
        }
    }
}
