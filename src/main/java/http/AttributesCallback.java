package http;

/**
 * 属性値変更コールバックインターフェース.<br>
 *
 */
public interface AttributesCallback extends StatusCallback {
}
