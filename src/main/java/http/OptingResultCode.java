/*
 * Outcomes reported to callbacks. ResponseParser.toResultCode produces only SUCCESS, UNAUTHORIZED,
 * NOT_FOUND and FAILURE from HTTP status codes.
 */
package http;

/**
 * 通信処理結果を示す列挙型.<br>
 *
 */
public enum OptingResultCode {
    /**
     * 通信処理に成功.
     */
    SUCCESS,
    /**
     * 通信処理がキャンセルされた.
     */
    CANCELED,
    /**
     * 同意情報が見つからなかった.
     */
    NOT_FOUND,
    /**
     * サーバへの接続・データの送受信がタイムアウトした.
     */
    NETWORK_TIMEOUT,
    /**
     * 無効なAPIキーが指定された.
     */
    UNAUTHORIZED,
    /**
     * サーバアクセス状態が異常と返された.
     */
    RESTRICTED,
    /**
     * その他のエラー.
     */
    FAILURE;

    /**
     * 列挙型のすべての値を返す.
     *
     * @return 全値
     */
    public static OptingResultCode[] allValues() {
        // Returns a new array in declaration order on each call. Because the list is written by
        // hand, a new constant must be added here as well.
        return new OptingResultCode[]{SUCCESS, CANCELED, NOT_FOUND, NETWORK_TIMEOUT, UNAUTHORIZED, RESTRICTED, FAILURE};
    }
}
