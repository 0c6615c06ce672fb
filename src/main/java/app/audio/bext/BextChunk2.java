/*
 * Holds one immutable set of audio metadata: a description, an originator, an originator
 * reference, an origination timestamp and a coding history. The nested Factory builds instances
 * with a fixed description and an empty coding history, taking the originator strings from a
 * RecordingEnvironment. The static createDefault goes through the shared factory field.
 * toTimeReference and samplesSinceMidnight derive the date and time strings and the time-of-day
 * sample offset from the stored timestamp.
 */
package app.audio.bext;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class BextChunk2 {
    /**
     * Built through the marker constructor, which only forwards to the no-argument one.
     */
    public static final Factory factory = new Factory(null);
    public final String codingHistory;
    public final String description;
    public final LocalDateTime originationDateTime;
    public final String originator;
    public final String originatorReference;

    /**
     * Arguments arrive in the order description, originator, originatorReference, timestamp,
     * codingHistory; any null throws before a field is set.
     */
    public BextChunk2(String str, String str2, String str3, LocalDateTime localDateTime, String str4) {
        Intrinsics.checkNotNullParameter(str, "description");
        Intrinsics.checkNotNullParameter(str2, "originator");
        Intrinsics.checkNotNullParameter(str3, "originatorReference");
        Intrinsics.checkNotNullParameter(localDateTime, "originationDateTime");
        Intrinsics.checkNotNullParameter(str4, "codingHistory");
        this.description = str;
        this.originator = str2;
        this.originatorReference = str3;
        this.originationDateTime = localDateTime;
        this.codingHistory = str4;
    }

    public static final BextChunk2 createDefault() {
        return factory.createDefault();
    }

    public final String getCodingHistory() {
        return this.codingHistory;
    }

    public final String getDescription() {
        return this.description;
    }

    public final String getOriginator() {
        return this.originator;
    }

    public final String getOriginatorReference() {
        return this.originatorReference;
    }

    // Splits the origination timestamp into its date and time parts.
    public final Pair<String, String> toTimeReference() {
        // Truncating first drops the fraction of a second, so 12:30:45.5 formats as 12:30:45 with
        // no fractional suffix on the time part.
        String isoDateTime = this.originationDateTime.truncatedTo(ChronoUnit.SECONDS).format(DateTimeFormatter.ISO_LOCAL_DATE_TIME);
        Intrinsics.checkNotNullExpressionValue(isoDateTime, "format(...)");
        // With limit 2 the string splits only at the first T, giving exactly the date and time
        // pieces that get(0) and get(1) read.
        List<String> list = Arrays.asList(isoDateTime.split("T", 2));
        return TuplesKt.to(list.get(0), list.get(1));
    }

    // Offset of the origination time from midnight, in samples at the given rate.
    public final long samplesSinceMidnight(int i5) {
        // Only the time of day counts, so the date has no effect on the result.
        Duration duration = Duration.between(LocalTime.MIDNIGHT, this.originationDateTime.toLocalTime());
        long seconds = duration.getSeconds();
        long j5 = i5;
        // Whole seconds and the sub-second part are scaled separately, and the fraction is
        // truncated to whole samples: 1.5 s at rate 48000 gives 48000 + 24000 = 72000. The
        // nanosecond part stays below one billion, so its product with any int rate fits in a
        // long.
        return (seconds * j5) + TimeUnit.NANOSECONDS.toSeconds(duration.toNanosPart() * j5);
    }

    public static final class Factory {
        public Factory(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        public Factory() {
        }

        /**
         * Bit 1 of the mask selects the UM environment and bit 2 the current local time in place
         * of the passed values.
         */
        public static BextChunk2 createWithDefaults$default(Factory factory, RecordingEnvironment recordingEnvironment, LocalDateTime localDateTime, int i5, Object obj) {
            if ((i5 & 1) != 0) {
                recordingEnvironment = RecordingEnvironment.UM;
            }
            if ((i5 & 2) != 0) {
                localDateTime = LocalDateTime.now();
                Intrinsics.checkNotNullExpressionValue(localDateTime, "now(...)");
            }
            return factory.create(recordingEnvironment, localDateTime);
        }

        public final BextChunk2 createDefault() {
            // A mask of 3 sets both bits, so both defaults apply.
            return createWithDefaults$default(this, null, null, 3, null);
        }

        public final BextChunk2 create(RecordingEnvironment recordingEnvironment, LocalDateTime localDateTime) {
            Intrinsics.checkNotNullParameter(recordingEnvironment, "recordingEnvironment");
            Intrinsics.checkNotNullParameter(localDateTime, "originationDateTime");
            return new BextChunk2("AmbiX", recordingEnvironment.getOriginator(), recordingEnvironment.getOriginatorReference(), localDateTime, "");
        }
    }
}
