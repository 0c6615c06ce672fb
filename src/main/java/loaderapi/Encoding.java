package loaderapi;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** The charset of the loader's text: metadata lists and downloaded text files. */
public final class Encoding {
    public static final Charset CHARSET = StandardCharsets.UTF_8;

    private Encoding() {
    }
}
