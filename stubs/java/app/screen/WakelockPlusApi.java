// Stand-in for the host API of the third-party keep-screen-on plugin (wakelock_plus, pub.dev, not on Maven):
// serves its two pigeon basic message channels with the plugin's own codec (unnamed.ThumbnailMessageCodec).
package app.screen;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;

import java.util.Collections;
import java.util.List;

import unnamed.IsEnabledMessage;
import unnamed.MessageUtils;
import unnamed.ThumbnailMessageCodec;
import unnamed.ToggleMessage;

public interface WakelockPlusApi {
    String CHANNEL_PREFIX = "dev.flutter.pigeon.wakelock_plus_platform_interface.WakelockPlusApi.";

    void toggle(ToggleMessage msg) throws Exception;

    IsEnabledMessage isEnabled() throws Exception;

    /** Serves toggle and isEnabled for api on the messenger; a null api stops serving them. */
    static void setUp(BinaryMessenger messenger, WakelockPlusApi api) {
        ThumbnailMessageCodec codec = new ThumbnailMessageCodec();
        BasicMessageChannel<Object> toggle = new BasicMessageChannel<>(messenger, CHANNEL_PREFIX + "toggle", codec);
        BasicMessageChannel<Object> isEnabled = new BasicMessageChannel<>(messenger, CHANNEL_PREFIX + "isEnabled", codec);
        if (api == null) {
            toggle.setMessageHandler(null);
            isEnabled.setMessageHandler(null);
            return;
        }
        // The arguments come as a list; the reply is a one-element list, or the error list.
        toggle.setMessageHandler((message, reply) -> {
            try {
                api.toggle((ToggleMessage) ((List<?>) message).get(0));
                reply.reply(Collections.singletonList(null));
            } catch (Exception e) {
                reply.reply(MessageUtils.toErrorList(e));
            }
        });
        isEnabled.setMessageHandler((message, reply) -> {
            try {
                reply.reply(Collections.singletonList(api.isEnabled()));
            } catch (Exception e) {
                reply.reply(MessageUtils.toErrorList(e));
            }
        });
    }
}
