/*
 * Supplies the rows of an app-widget list from tasks with status 3, read through the database
 * helper's task DAO and reloaded whenever the host calls onDataSetChanged. Each row is built as
 * RemoteViews showing an icon and the task text. The widget id comes from the creating intent,
 * defaulting to INVALID_APPWIDGET_ID. Tapping a row's tick icon supplies a fill-in intent with
 * action "widget_check_action" and the task id, which the host merges into the list's pending
 * intent template.
 */
package unnamed;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.alrero.unltd.mk.projectmarko.R;
import com.alrero.unltd.mk.projectmarko.model.Task;

import java.util.ArrayList;

public class TaskWidgetFactory implements RemoteViewsService.RemoteViewsFactory {
    private ArrayList<Task> tasks = new ArrayList<>();
    private Context context = null;
    private int widgetId;

    public TaskWidgetFactory(Context context, Intent intent) {
        this.context = context;
        widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);

        loadTasks();

    }

    private void loadTasks() {
        // The list is replaced rather than cleared, so getCount and getViewAt always read one
        // complete load.
        tasks = new ArrayList<>();
        for (Task task : MarkoDatabaseHelper.getInstance(context).getTaskDao().getTasksByStatus(3)) {
            tasks.add(task);
        }
    }

    @Override
    public void onCreate() {

    }

    @Override
    public void onDataSetChanged() {
        loadTasks();
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public int getCount() {
        return tasks.size();
    }

    @Override
    public RemoteViews getViewAt(int i) {
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_list_item_layout);
        Task task = tasks.get(i);
        int imageResId = R.drawable.task_screen_text_icon;
        // A place type wins and is resolved by drawable name. Otherwise any place gives the pin,
        // or else the default text icon remains.
        if (task.getPlaceType() != null) {
            String icon = task.getPlaceType().getTaskIconResource();
            // getIdentifier returns 0 when no drawable has that name.
            imageResId = context.getResources().getIdentifier(icon, "drawable", context.getPackageName());
            Logger.log("The critical category is %s", task.getPlaceType());

        } else if (task.getPlace() != null) {
            imageResId = R.drawable.pin;
        }

        final Intent fillInIntent = new Intent();
        fillInIntent.setAction("widget_check_action");
        fillInIntent.putExtra("taskId", task.getId());

        rv.setOnClickFillInIntent(R.id.widgetTickIcon, fillInIntent);
        rv.setImageViewResource(R.id.widgetImageView, imageResId);
        rv.setTextViewText(R.id.widget_list_item, task.getText());

        return rv;
    }

    @Override
    public RemoteViews getLoadingView() {
        return new RemoteViews(context.getPackageName(), R.layout.widget_loading);
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int i) {
        // Task ids double as stable item ids, letting the host match rows across reloads.
        return tasks.get(i).getId();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
