package http;

/**
 * タスク実装用のインターフェースクラス.<br>
 *
 */
public interface OptingTask extends Runnable {
}
