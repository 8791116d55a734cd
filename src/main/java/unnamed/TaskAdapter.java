/*
 * Shows tasks as draggable, swipe-dismissable cards and keeps each task's position in placeInList.
 * The constructor sorts the list by that value. onItemMove swaps both the list entries and their
 * stored places, and every bind rewrites the place to match the row. When a dragged card is
 * released, onItemClear writes every task back through the task DAO, which saves the new order.
 * Tapping a card opens the task's details, and pressing its icon starts a drag through the
 * supplied listener.
 */
package unnamed;

import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrero.unltd.mk.projectmarko.R;
import com.alrero.unltd.mk.projectmarko.activity.TaskActivity;
import com.alrero.unltd.mk.projectmarko.activity.TaskDetailsActivity;
import com.alrero.unltd.mk.projectmarko.model.Task;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TaskAdapter extends RecyclerView.Adapter<TaskAdapter.TaskViewHolder> implements ItemTouchHelperAdapter {

    /**
     * Told when a card's icon is pressed, so the touch helper can begin a drag for that holder.
     */
    private final OnStartDragListener dragListener;
    private TaskActivity activity;
    /**
     * Sorted in place by the constructor, so the caller's list is reordered as well.
     */
    public List<Task> tasks;
    /**
     * Intent extra key under which the details screen receives the task id.
     */
    private final String taskDetailIdKey = "TASK_DETAIL_ID";

    public TaskAdapter(TaskActivity activity, List<Task> tasks, OnStartDragListener dragListener) {
        this.activity = activity;
        this.tasks = tasks;
        // Ascending by placeInList. Example: places 3, 0, 1 end up ordered 0, 1, 3.
        Collections.sort(this.tasks, new Comparator<Task>() {
            @Override
            public int compare(Task task1, Task task2) {
                return task1.getPlaceInList() - task2.getPlaceInList();
            }
        });
        this.dragListener = dragListener;
    }

    @Override
    public void onItemDismiss(int index) {
        // The list must shrink before notifyItemRemoved so the RecyclerView sees the new count.
        tasks.remove(index);
        notifyItemRemoved(index);
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Both tasks are captured before the swap so their places can be exchanged afterwards.
        // Example: moving the row at place 2 to the row at place 3 leaves the first task at place
        // 3 and the second at place 2.
        Task task1 = tasks.get(fromPosition);
        Task task2 = tasks.get(toPosition);

        Collections.swap(tasks, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);

        int task1Place = task1.getPlaceInList();
        task1.setPlaceInList(task2.getPlaceInList());
        task2.setPlaceInList(task1Place);

        // Returning true tells the touch helper that the move was applied.
        return true;
    }

    public Task getTask(int position) {
        return tasks.get(position);
    }

    public void insertTask(Task task, int position) {
        // The list is changed first, then the RecyclerView is told where the new row is.
        tasks.add(position, task);
        notifyItemInserted(position);
    }

    @Override
    public TaskViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View v =  inflater.inflate(R.layout.task_item_layout, viewGroup, false);
        return new TaskViewHolder(v);
    }

    @Override
    public void onBindViewHolder(TaskViewHolder taskViewHolder, int i) {
        final Task task = tasks.get(i);
        // The row position overrides the stored place, so places follow display order whenever a
        // row is bound.
        task.setPlaceInList(i);
        taskViewHolder.bind(task);

        // Tasks with status 4 are queried from the DAO on every bind. Tasks in that list get the
        // empty sync icon and all others the full one. Membership is decided by Task equality.
        List<Task> completeTasks = MarkoDatabaseHelper.getInstance(activity).getTaskDao().getTasksByStatus(4);
        if (completeTasks.contains(task)) {
            taskViewHolder.syncIcon.setImageResource(R.drawable.task_card_synced_task_empty);
        } else {
            taskViewHolder.syncIcon.setImageResource(R.drawable.task_card_synced_task_full);
        }

        // Set again on every bind, which replaces the listener a recycled icon view had before.
        taskViewHolder.iconView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Logger.debug("drag in onTouch");

                if (MotionEventCompat.getActionMasked(event) ==
                        MotionEvent.ACTION_DOWN) {
                    // Notify the parent of the touch, so that it can
                    // start the drag.
                    dragListener.onStartDrag(taskViewHolder);
                } else if (MotionEventCompat.getActionMasked(event) ==
                        MotionEvent.ACTION_CANCEL) {
                    Logger.debug("drag in onTouch action canceled");
                    return true;
                }

                // ACTION_DOWN and every other action except cancel return false, so the event
                // stays unconsumed.
                return false;
            }
        });
    }

    @Override
    public int getItemCount() {
        return tasks.size();
    }

    /**
     * Also reacts to drag selection and release through ItemTouchViewHolder.
     */
    class TaskViewHolder extends RecyclerView.ViewHolder implements ItemTouchViewHolder {
        private ImageView iconView;
        private TextView textView;
        private ImageView arrowView;
        private CardView cardView;
        private ImageView syncIcon;
        private ImageView calendarIcon;

        public TaskViewHolder(View itemView) {
            super(itemView);
            iconView = (ImageView)itemView.findViewById(R.id.taskIcon);
            textView = (TextView)itemView.findViewById(R.id.taskText);
            arrowView = (ImageView)itemView.findViewById(R.id.taskArrow);
            cardView = (CardView)itemView.findViewById(R.id.taskContainer);
            syncIcon = (ImageView)itemView.findViewById(R.id.taskCompleteIcon);
            calendarIcon = (ImageView) itemView.findViewById(R.id.taskCalendarIcon);
        }

        public void bind(final Task task) {
            this.textView.setText(task.getText());


            // A place type gives a drawable looked up by name. Otherwise a set place gives a pin,
            // and a task with neither gets the text icon.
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

            //Implement click listener for click on item..
            this.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, TaskDetailsActivity.class);
                    // The task captured at bind time decides which details screen the card opens.
                    intent.putExtra(taskDetailIdKey, task.getId());
                    activity.startActivity(intent);
                }
            });

            // Only the value 1 shows the calendar icon; any other value hides it.
            if (task.isGoogleCalendarEvent() == 1) {
                calendarIcon.setVisibility(View.VISIBLE);
            } else {
                calendarIcon.setVisibility(View.GONE);
            }
        }

        @Override
        public void onItemSelected() {
            // Lollipop and later lift the card by a translationZ of 4. Older versions shrink it to
            // 95% instead, and onItemClear undoes either change.
            if (VersionUtils.isLollipopOrLater())
                cardView.animate().translationZ(4);
            else {
                //if lollipop not use shadow animation, scale up/down instead
                cardView.animate().setDuration(200).scaleX(0.95f);
                cardView.animate().setDuration(200).scaleY(0.95f);
            }
        }

        @Override
        public void onItemClear() {
            if (VersionUtils.isLollipopOrLater())
                cardView.animate().translationZ(0);
            else {
                //if lollipop not use shadow animation, scale up/down instead
                cardView.animate().setDuration(200).scaleX(1.0f);
                cardView.animate().setDuration(200).scaleY(1.0f);
            }

            // Saves every task, not only the moved ones, so all places changed by moves and binds
            // are stored. That means one DAO call per task.
            for (Task task : tasks) {
                TaskDao dao = MarkoDatabaseHelper.getInstance(activity).getTaskDao();
                dao.addOrUpdateTask(task);
                Logger.verbose("TASK PLACE: " + task.getText() + " position: " + task.getPlaceInList());
            }
        }
    }
}
