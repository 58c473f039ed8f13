/*
 * Text checks shared by the services.
 */
package unnamed;

public final class StringUtils {

    /** True for null, empty, or only white space. */
    public static boolean isBlank(String text) {
        return text == null || text.chars().allMatch(Character::isWhitespace);
    }
}
