/*
 * Holds static argument checks; the private constructor means the class is never instantiated.
 */
package checks;

/** Argument checks shared by the app's classes. */
public final class ParamChecks {
    private ParamChecks() {
    }

    /** Refuses a null argument, naming it in the message. */
    public static void checkNotNull(Object value, String name) {
        if (value == null) {
            // For example, checkNotNull(null, "key") throws with the message "key must not be
            // null"; a non-null value returns without effect.
            throw new NullPointerException(name + " must not be null");
        }
    }
}
