/*
 * Records task states in an append-only list guarded by the object's monitor. The last entry is
 * the current state, and an empty list reads as READY. transitionTo appends only when the current
 * state differs from the blocking state, while push always appends.
 */
package app.loader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class StateTracker {
  public final List<TaskState> states = new ArrayList<>();

  public synchronized TaskState currentState() {
    return states.isEmpty() ? TaskState.READY : states.get(states.size() - 1);
  }

  public synchronized boolean contains(TaskState state) {
    return states.contains(state);
  }

  public synchronized boolean transitionTo(TaskState newState, TaskState blockingState) {
    // Nothing is recorded while the current state already equals `blockingState`.
    if (blockingState == currentState()) {
      return false;
    }

    // Duplicate entries are allowed, so the same state can be recorded more than once.
    states.add(newState);
    return true;
  }

  public synchronized boolean hasSameStates(Collection<TaskState> that) {
    // Order and repeats are ignored, so [RUNNING, RUNNING, DONE] and [RUNNING, DONE, DONE] both
    // have size 3, each contains the other's elements, and the check returns true.
    return states.size() == that.size() && states.containsAll(that);
  }

  public synchronized void push(TaskState state) {
    states.add(state);
  }
}
