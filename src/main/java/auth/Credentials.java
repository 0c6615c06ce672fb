package auth;

/** What a token provider gets its tokens with ("Authorization" log groups). */
public interface Credentials {
}
