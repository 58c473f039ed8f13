/*
 * Builds the read-only sets the app keeps as constants.
 */
package unnamed;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class SetUtils {

    /** The elements in their given order, duplicates dropped. */
    public static <T> Set<T> of(T[] elements) {
        return Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(elements)));
    }
}
