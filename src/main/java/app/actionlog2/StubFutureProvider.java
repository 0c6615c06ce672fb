/*
 * A FutureProvider whose constructor ignores its credentials and whose token methods throw a
 * NullPointerException, since throwing a null reference does so.
 */
package app.actionlog2;

import auth.Credentials;
import upload.FutureProvider;
import java.util.concurrent.Future;

public class StubFutureProvider implements FutureProvider {

    public StubFutureProvider(Credentials credentials) {

    }

    @Override
    public Future getToken() {
        throw null;
    }

    @Override
    public Future refreshToken() {
        throw null;
    }
}
