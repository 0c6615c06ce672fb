/*
 * Tries several MicPickers in the order given and returns the first non-null result. An empty
 * picker list, or pickers that all return null, give null.
 */
package audio.input;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.SequencesKt;

public final class CompositeMicPicker implements MicPicker {

    public final List searchers;

    public CompositeMicPicker(Iterable searchers) {
        Intrinsics.checkNotNullParameter(searchers, "searchers");
        this.searchers = CollectionsKt.toList(searchers);
    }

    public static final MicSource pickFrom(MicType micType, MicSource micSource, MicPicker it) {
        Intrinsics.checkNotNullParameter(it, "it");
        return it.pick(micType, micSource);
    }

    @Override // audio.input.MicPicker
    public MicSource pick(MicType micType, MicSource micSource) {
        Intrinsics.checkNotNullParameter(micType, "micType");
        // mapNotNull over a sequence is lazy, so firstOrNull stops at the first picker returning
        // non-null; with pickers returning null, M and N, the third is never called.
        return (MicSource) SequencesKt.firstOrNull(SequencesKt.mapNotNull(CollectionsKt.asSequence(this.searchers), picker -> pickFrom(micType, micSource, (MicPicker) picker)));
    }
}
