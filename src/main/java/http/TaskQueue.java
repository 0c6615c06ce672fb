/*
 * Keeps HttpRequestTasks in a synchronized list: tasks are added at the end and taken from the
 * front, with null returned when the list is empty, and a finished task is removed by identity.
 */
package http;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TaskQueue {
    public final List<HttpRequestTask> tasks = Collections.synchronizedList(new ArrayList<HttpRequestTask>());

    public boolean removeTask(HttpRequestTask task) {
        return tasks.remove(task);
    }

    public HttpRequestTask takeTask() {
        try {
            return tasks.remove(0);
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    public void addTask(HttpRequestTask task) {
        tasks.add(task);
    }
}
