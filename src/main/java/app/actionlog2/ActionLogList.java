/*
 * Wraps a raw list of items with value equality: two instances are equal when their lists are
 * equal, and the hash is derived from the list's hash.
 */
package app.actionlog2;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ActionLogList {
    public List items;

    public ActionLogList(List items) {
        // Copies the given list, which must not be null.
        this.items = new ArrayList<>(items);
    }

    public List getItems() {
        return items;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        return !(obj instanceof ActionLogList) ? false : items.equals(((ActionLogList) obj).items);
    }

    @Override
    public int hashCode() {
        return Objects.hash(new Object[]{items});
    }
}
