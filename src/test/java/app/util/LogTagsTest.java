/*
 * Checks that LogTags keys tag settings on the first 127 characters of a tag, and that logging
 * counts as enabled while some tag's setting turns it on.
 */
package app.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Log;
import org.junit.Test;

public class LogTagsTest {
    @Test
    public void tagsSharingTheirFirst127CharactersShareOneSetting() {
        String prefix = "t".repeat(127);
        // The settings are static, so they are cleared first.
        LogTags.resetAll();
        assertFalse(LogTags.isLoggingEnabled());

        LogTags.setTagLevel(prefix + "abc", Log.DEBUG);
        assertTrue(LogTags.isLoggingEnabled());
        // prefix + "x" shares its first 127 characters with prefix + "abc", so MODE_OFF replaces
        // that same setting.
        LogTags.setTagMode(prefix + "x", TagLogSettings.MODE_OFF);
        assertFalse(LogTags.isLoggingEnabled());

        LogTags.setTagMode("short", TagLogSettings.MODE_ON);
        // Resetting prefix clears the shared setting, while "short" still keeps logging on.
        LogTags.resetTag(prefix);
        assertTrue(LogTags.isLoggingEnabled());
        LogTags.resetTag("short");
        assertFalse(LogTags.isLoggingEnabled());
    }
}
