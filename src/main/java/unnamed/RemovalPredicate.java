/*
 * The predicate handed to removeIf: it asks the wrapped matcher about each entry. kind numbers the
 * wrapper among the app's lambdas and does not change the answer.
 */
package unnamed;

import java.util.Map;
import java.util.function.Predicate;

public final class RemovalPredicate implements Predicate<Map<String, Object>> {
    public final int kind;
    public final Predicate<Map<String, Object>> matcher;

    public RemovalPredicate(int kind, Predicate<Map<String, Object>> matcher) {
        this.kind = kind;
        this.matcher = matcher;
    }

    @Override
    public boolean test(Map<String, Object> entry) {
        return matcher.test(entry);
    }
}
