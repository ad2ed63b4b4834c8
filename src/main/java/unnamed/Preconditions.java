/*
 * Static argument checks that return the argument unchanged when it passes, so a caller can check
 * and assign in one expression.
 */
package unnamed;

import java.util.Objects;

public final class Preconditions {
    public static <T> T requireNonNull(T object) {
        return Objects.requireNonNull(object);
    }

    public static <T> T requireNonNullWithMessage(T object, Object constraint) {
        if (object == null) {
            // String.valueOf turns a null constraint into the text "null" instead of failing.
            String valueOf = String.valueOf(constraint);
            throw new NullPointerException(valueOf);
        } else {
            return object;
        }
    }

    public static int checkNonNegative(int index) {
        if (index < 0) {
            throw new IllegalArgumentException();
        } else {
            return index;
        }
    }
}
