// Stand-in for the operation result interface of the third-party SQLite plugin (sqflite, pub.dev, not on Maven):
// where an operation's error or result goes.
package app.rpc;

public interface ReplySink {
    void error(String code, String message, Object data);

    void result(Object result);
}
