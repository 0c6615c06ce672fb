package dispatch;

/** Where an interceptor sits: around the whole call (cache included) or around each network exchange. */
public enum DispatcherType {
    CALL,
    NETWORK
}
