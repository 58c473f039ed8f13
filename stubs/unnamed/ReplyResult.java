/*
 * Stand-in for the method-channel host's reply (the Flutter embedding is not served): the handler
 * of a call answers through exactly one of these.
 */
package unnamed;

public interface ReplyResult {
    void success(Object result);

    void error(String code, String message, Object details);

    void notImplemented();
}
