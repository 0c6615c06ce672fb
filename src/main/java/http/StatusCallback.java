package http;

/**
 * 通信処理結果コールバックインターフェース.<br>
 *
 */
public interface StatusCallback extends OptingCallback {
    /**
     * 通信処理結果出力
     *
     * @param rc 通信処理結果
     */
    void onStatus(OptingResultCode rc);
}
