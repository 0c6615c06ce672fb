package errors;

/** Why a log store operation (storing or uploading logs) failed; the cause when there is one. */
public class StoreFailure extends Exception {
    public StoreFailure(String message, Throwable cause) {
        super(message, cause);
    }
}
