package decode.transform;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import androidx.media3.exoplayer.offline.FilterableManifest;
import androidx.media3.exoplayer.upstream.ParsingLoadable;

/**
 * Parses the incoming byte stream with the wrapped parser and then applies the list of transformations to the result.
 */
public final class TransformingDecoder implements ParsingLoadable.Parser {

    public final ParsingLoadable.Parser decoder;
    public final List transformations;

    /**
     * Constructor.
     * 构造函数
     * @param actualDecoder       The actual decoder
     * @param transformations     The transformations to be applied after the byte stream has been parsed
     */
    public TransformingDecoder(final ParsingLoadable.Parser actualDecoder, final List transformations) {
        this.decoder = actualDecoder;
        this.transformations = transformations;
    }

    @Override
    public FilterableManifest parse(final Uri uri, final InputStream inputStream) throws IOException {
        // The wrapped decoder consumes the whole stream first; an IOException from it propagates
        // before any transformation runs.
        final FilterableManifest decodingResult = (FilterableManifest) decoder.parse(uri, inputStream);
        // Apply all the registered transformations as soon as the decoding is complete
        // 解码完成后，立即应用所有注册的转换
        if (transformations != null && !transformations.isEmpty()) {
            // A null or empty list skips this call, so the decoding result is returned untouched.
            return (FilterableManifest) decodingResult.copy(transformations);
        } else {
            return decodingResult;
        }
    }

}
