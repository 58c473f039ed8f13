/*
 * Matches a kept notification map by its "id" entry. kind numbers the matcher among the app's
 * lambdas and does not change what it matches.
 */
package unnamed;

import java.util.Map;
import java.util.function.Predicate;

public final class IdMatcher implements Predicate<Map<String, Object>> {
    public final String id;
    public final int kind;

    public IdMatcher(String id, int kind) {
        this.id = id;
        this.kind = kind;
    }

    @Override
    public boolean test(Map<String, Object> entry) {
        return id.equals(entry.get("id"));
    }
}
