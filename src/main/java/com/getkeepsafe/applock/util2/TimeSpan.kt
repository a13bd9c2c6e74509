/*
 * Immutable duration stored as whole microseconds, ordered and added by that count, and created
 * only through the factory's unit converters.
 */
package com.getkeepsafe.applock.util2

import java.util.concurrent.TimeUnit

data class TimeSpan private constructor(val spanInMicros: Long): Comparable<TimeSpan> {
    override fun compareTo(other: TimeSpan): Int {
        return spanInMicros.compareTo(other.spanInMicros)
    }

    operator fun plus(other: TimeSpan): TimeSpan {
        // Plain Long addition, so sums beyond the Long range wrap around.
        return TimeSpan(spanInMicros + other.spanInMicros)
    }

    companion object Factory {
        fun zero(): TimeSpan {
            return TimeSpan(0)
        }

        fun fromMillis(timeInMillis: Long): TimeSpan {
            return TimeSpan(TimeUnit.MILLISECONDS.toMicros(timeInMillis))
        }

        fun fromSeconds(timeInSeconds: Long): TimeSpan {
            return TimeSpan(TimeUnit.SECONDS.toMicros(timeInSeconds))
        }

        /**
         * TimeUnit saturates rather than overflowing: 1 day gives 86,400,000,000 micros, while
         * beyond about 106 million days the value clamps to Long.MAX_VALUE.
         */
        fun fromDays(timeInDays: Long): TimeSpan {
            return TimeSpan(TimeUnit.DAYS.toMicros(timeInDays))
        }
    }
}
