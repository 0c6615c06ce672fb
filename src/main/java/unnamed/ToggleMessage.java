/*
 * Wraps one nullable Boolean for the channel codec, which writes its toList form under tag 129 and
 * rebuilds it with Companion.fromList; apart from the tag and its getter, it behaves like
 * IsEnabledMessage.
 */
package unnamed;

import java.util.List;

import kotlin.collections.CollectionsKt;

/** Single boolean field message, serialised as a one-element list. */
public final class ToggleMessage {

    public static final Companion Companion = new Companion();

    public final Boolean enabled;

    public ToggleMessage(Boolean enabled) {
        this.enabled = enabled;
    }

    public Boolean getEnabled() {
        return this.enabled;
    }

    public List toList() {
        return CollectionsKt.listOf(this.enabled);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ToggleMessage)) {
            return false;
        }
        if (this == o) {
            return true;
        }
        // Equality and hashCode both go through toList, so equal flags, including two nulls, give
        // equal messages and equal hashes.
        return MessageUtils.deepEquals(this.toList(), ((ToggleMessage) o).toList());
    }

    @Override
    public int hashCode() {
        return this.toList().hashCode();
    }

    @Override
    public String toString() {
        return "ToggleMessage(enable=" + enabled + ")";
    }

    public static final class Companion {

        private Companion() {}

        public final ToggleMessage fromList(List pigeonVar_list) {
            // Needs a list with at least one element whose first is a Boolean or null; otherwise
            // get or the cast throws.
            final Boolean enabled = (Boolean) pigeonVar_list.get(0);
            return new ToggleMessage(enabled);
        }
    }
}
