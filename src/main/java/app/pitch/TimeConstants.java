/*
 * Shared unit conversions computed once through TimeUnit: 1000, 60000, 60, 1000000 and 1000, with
 * ninety minutes as 5400000 ms.
 */
package app.pitch;

import java.util.concurrent.TimeUnit;

public abstract class TimeConstants {
    public static final int SECOND_MILLIS        = (int) TimeUnit.SECONDS.toMillis(1L);
    public static  final int MINUTE_MILLIS = (int) TimeUnit.MINUTES.toMillis(1L);
    public static final long MINUTE_SECONDS = TimeUnit.MINUTES.toSeconds(1L) ;
    public static final long SECOND_MICROS   = TimeUnit.SECONDS.toMicros(1L);
    public static final long MILLI_MICROS    = TimeUnit.MILLISECONDS.toMicros(1L);
    public static final int NINETY_MINUTES_MILLIS = MINUTE_MILLIS * 90;
    /**
     * The recording cap that WavFileAdjuster keeps an adjusted file within.
     */
    public static final int MAX_DURATION_MILLIS = NINETY_MINUTES_MILLIS;

    /**
     * volatile makes writes visible across threads but does not make compound updates such as ++
     * atomic.
     */
    public static volatile int  counter ;

}
