package http;

/**
 * データ問い合わせコールバックインターフェース.<br>
 *
 */
public interface DataCallback extends OptingCallback {
    /**
     * 通信処理結果出力
     *
     * @param rc                 通信処理結果
     * @param agreementResponse  データ問い合わせレスポンス
     */
    void onComplete(OptingResultCode rc, AgreementResponse agreementResponse);
}
