package host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

import java.io.PrintStream;

/** Entry point of the start: runs HostSession under Robolectric; the app's own log goes to stderr. */
public final class Start {
    static PrintStream out = System.out;

    public static void main(String[] args) {
        Result result = new JUnitCore().run(HostSession.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
