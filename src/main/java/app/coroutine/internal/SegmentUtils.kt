/*
 * Tells the ClosedSentinel marker apart from real segments, and casts to Segment only when the
 * value is not that marker.
 */
package app.coroutine.internal

internal object SegmentUtils {
    @JvmStatic
    fun isSentinel(segment: Any?): Boolean = segment === ClosedSentinel.get()

    @JvmStatic
    fun identity(segment: Any?): Any? = segment

    @JvmStatic
    fun castSegment(segment: Any?): Segment {
        if (segment === ClosedSentinel.get()) error("Does not contain segment")
        return segment as Segment
    }
}
