/*
 * Pools AudioRenderer items in two lists, one for PLAYER and one for every other kind, handing
 * back an item marked prepared before creating a new one.
 */
package app.audio3;

import app.audio2.AudioRenderer;
import app.audio2.TakePlayItem;
import app.audio2.AudioProcessor;
import app.pitch.SpatialLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide registry that hands out reusable play items per kind.
 */
public final class PlayItemRegistry {
    public static final PlayItemRegistry INSTANCE = new PlayItemRegistry();

    public enum PlayItemKind {PLAYER, PLAYERTIME}

    public List<AudioRenderer> playerItems = new ArrayList<>();
    public List<AudioRenderer> takeItems = new ArrayList<>();

    public static PlayItemRegistry getInstance() {
        return INSTANCE;
    }

    /**
     * Claims the first prepared item of the given track type by clearing its prepared flag; with
     * none, creates an AudioProcessor for TRACK or a TakePlayItem for TAKE and adds it, and
     * returns null for any other type.
     */
    public AudioRenderer getOrCreateItem(AudioRenderer.TrackType type, PlayItemKind kind) {
        List<AudioRenderer> target = kind == PlayItemKind.PLAYER ? playerItems : takeItems;
        AudioRenderer found = null;
        for (AudioRenderer item : target) {
            if (type == item.trackType && item.prepared) {
                found = item;
                found.prepared = false;
                break;
            }
        }
        if (found == null) {
            if (type == AudioRenderer.TrackType.TRACK) {
                found = new AudioProcessor();
                target.add(found);
            } else if (type == AudioRenderer.TrackType.TAKE) {
                found = new TakePlayItem();
                target.add(found);
            }
            SpatialLog.debug("player", "new BasePlayItem");
        }
        return found;
    }

    /**
     * Marks every item in the chosen pool available for reuse.
     */
    public void resetItems(PlayItemKind kind) {
        List<AudioRenderer> target = kind == PlayItemKind.PLAYER ? playerItems : takeItems;
        for (Object item : target) {
            ((AudioRenderer) item).prepared = true;
        }
    }
}
