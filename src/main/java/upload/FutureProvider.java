package upload;

import java.util.concurrent.Future;

/** Gives the token of "Authorization" (V2) log groups; the Futures yield the token text. */
public interface FutureProvider {
    Future getToken();

    Future refreshToken();
}
