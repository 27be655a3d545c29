/*
 * Wraps one untyped slot that holds either an ordinary value or a failure marker. FAILED is a
 * shared FailedValue, and ClosedValue is a failure that carries its cause.
 */
package unnamed;

import kotlin.jvm.internal.Intrinsics;

/**
 * Discriminated union for channel values: a plain value or a failure.
 *
 * @param <T> value type
 */
public final class ChannelValue<T> {
    /**
     * May hold an ordinary value, the FAILED marker or a ClosedValue.
     */
    public final Object value;

    public ChannelValue(Object value) {
        this.value = value;
    }

    /**
     * FailedValue keeps Object equality, so only this same instance compares equal to FAILED.
     */
    public static final FailedValue FAILED = new FailedValue();

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof ChannelValue) {
            // areEqual handles nulls, so two wrappers of null are equal.
            return Intrinsics.areEqual(this.value, ((ChannelValue<?>) obj).value);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return this.value == null ? 0 : this.value.hashCode();
    }

    @Override
    public final String toString() {
        // A closed value prints as Closed(cause) without the wrapper, while FAILED prints as
        // Value(Failed).
        if (this.value instanceof ClosedValue) {
            return this.value.toString();
        }
        return "Value(" + this.value + ")";
    }

    public static class FailedValue {
        @Override
        public String toString() {
            return "Failed";
        }
    }

    /**
     * Two closed values are equal when their causes are equal, including both null.
     */
    public static final class ClosedValue extends FailedValue {
        public final Throwable cause;

        public ClosedValue(Throwable cause) {
            this.cause = cause;
        }

        @Override
        public final boolean equals(Object obj) {
            if (obj instanceof ClosedValue) {
                return Intrinsics.areEqual(this.cause, ((ClosedValue) obj).cause);
            }
            return false;
        }

        @Override
        public final int hashCode() {
            return this.cause != null ? this.cause.hashCode() : 0;
        }

        @Override
        public final String toString() {
            return "Closed(" + this.cause + ")";
        }
    }
}
