package http;

import java.util.Map;

/**
 * 同意管理クライアントインターフェース.<br>
 *
 */
public interface OptingClient {
    /**
     * 属性情報更新
     *
     * @param agreementId   同意ID
     * @param attributes    属性
     * @param callback      属性情報更新コールバック
     */
    void updateAttributes(String agreementId, Map<String, String> attributes, AttributesCallback callback);

    /**
     * 同意情報問い合わせ
     *
     * @param agreementId   同意ID
     * @param callback      データ問い合わせコールバック
     */
    void getAgreement(String agreementId, DataCallback callback);

    /**
     * 同意を登録する
     *
     * @param agreementId   同意ID
     * @param agreementTime 同意日時
     * @param attributes    属性
     * @param callback      同意登録コールバック
     */
    void agree(String agreementId, long agreementTime, Map<String, String> attributes, AgreementCallback callback);

    /**
     * 非同意を登録する
     *
     * @param agreementId   同意ID
     * @param agreementTime 同意日時
     * @param attributes    属性
     * @param callback      同意登録コールバック
     */
    void disagree(String agreementId, long agreementTime, Map<String, String> attributes, AgreementCallback callback);

    /**
     * 処理のキャンセル
     */
    void cancel();
}
