/*
 * Wraps one nullable Boolean for the channel codec, which writes its toList form under tag 130 and
 * rebuilds it with Companion.fromList.
 */
package unnamed;

import java.util.List;

import kotlin.collections.CollectionsKt;

/** Single boolean field message, serialised as a one-element list. */
public final class IsEnabledMessage {

    public static final Companion Companion = new Companion();

    public final Boolean enabled;

    public IsEnabledMessage(Boolean enabled) {
        this.enabled = enabled;
    }

    public List toList() {
        return CollectionsKt.listOf(this.enabled);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof IsEnabledMessage)) {
            return false;
        }
        if (this == o) {
            return true;
        }
        // Compared by list contents, so two messages with the same flag, or both null, are equal;
        // hashCode uses the same list to stay consistent.
        return MessageUtils.deepEquals(this.toList(), ((IsEnabledMessage) o).toList());
    }

    @Override
    public int hashCode() {
        return this.toList().hashCode();
    }

    @Override
    public String toString() {
        return "IsEnabledMessage(enabled=" + enabled + ")";
    }

    public static final class Companion {

        private Companion() {}

        public final IsEnabledMessage fromList(List pigeonVar_list) {
            // The list needs at least one element, and the first must be a Boolean or null, or
            // else get or the cast throws.
            final Boolean enabled = (Boolean) pigeonVar_list.get(0);
            return new IsEnabledMessage(enabled);
        }
    }
}
