/*
 * Reports the SDK version used in the User-Agent and in OptingManager's startup log line.
 */
package http;

/**
 * SDKの情報を取得するクラス
 */
public abstract class SdkInfo {

    public static String getVersion() {
        return "1.3.9";
    }
}
