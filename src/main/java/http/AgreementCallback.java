package http;

/**
 * 同意登録コールバックインターフェース.<br>
 *
 */
public interface AgreementCallback extends StatusCallback {
}
