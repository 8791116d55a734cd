/*
 * Wraps a list of Task objects and returns the very list it was built with.
 */
package unnamed;

import com.alrero.unltd.mk.projectmarko.model.Task;

import java.util.ArrayList;

public class TaskList {

    private ArrayList<Task> tasks;

    public TaskList(ArrayList<Task> tasks) {
        this.tasks = tasks;
    }

    public ArrayList<Task> getTasks() {
        return tasks;
    }
}
