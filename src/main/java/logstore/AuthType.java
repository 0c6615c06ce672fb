package logstore;

/** How a log group's uploads authenticate: V1 the X-CSX-APIKEY header, V2 an Authorization token. */
public enum AuthType {
    V1,
    V2
}
