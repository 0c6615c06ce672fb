/*
 * Mixes the audio of several take sources into one sample buffer per frame. loadItems must run
 * first: it stores mixSettings, which readSamples reads on every call, and fills the inherited
 * pending list with one take item per take. readSamples then keeps only the pending items whose
 * window check passes and reads each of them. It wraps each result in a SampleBlock from
 * ThreadManager and mixes the blocks with mixInputs. Finally it applies the track gain.
 * activeItems is shared state that holds the blocks for the current frame only, and it is emptied
 * before and after each mix.
 */
package app.audio2;

import app.audio.format.ChannelLayout;
import app.audio3.AmbisonicsConverter;
import app.audio3.DataSource;
import app.audio3.FrameInfo;
import app.audio3.PlayItemRegistry;
import app.audio3.SampleBlock;
import app.audio3.ThreadManager;
import app.pitch.SpatialLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AudioProcessor extends AudioRenderer {

    public AudioTrack2 mixSettings;
    public List activeItems = Collections.synchronizedList(new ArrayList());
    public ChannelLayout channelMode = ChannelLayout.STEREO;
    public float exportPlayerVolume = 1.0f;

    public AudioProcessor() {
        trackType = TrackType.TRACK;
    }

    @Override
    public boolean hasSpatialData() {
        // The track has spatial data as soon as any single item has it, not only when all of
        // them do.
        return this.pending.stream().anyMatch(item -> item.hasSpatialData());
    }

    @Override
    public long getDuration() {
        // Reports the shortest duration among the items. For example, durations 3000 and 5000 give
        // 3000; an empty list leaves the sentinel in place, and the method returns 0.
        List<DataSource> items = this.pending;
        long min = Long.MAX_VALUE;
        for (DataSource item : items) {
            min = Math.min(min, item.getDuration());
        }
        return min == Long.MAX_VALUE ? 0 : min;
    }

    @Override
    public long getSize() {
        // Reports the largest item size, not a sum. For example, sizes 10 and 40 give 40; an empty
        // list gives 0.
        long totalSize = 0;
        for (DataSource item : this.pending) {
            totalSize = Math.max(totalSize, item.getSize());
        }
        return totalSize;
    }

    public AudioTrack2 getMixSettings() {
        return mixSettings;
    }

    @Override
    public float[] readSamples(FrameInfo frameInfo, AmbisonicsConverter listener) {
        long startMs = System.currentTimeMillis();
        // A soloed track skips requestFrame here and submitRendered below, and its gain is forced
        // to 1.
        if(!mixSettings.isSoloed()){
            requestFrame(this, frameInfo);
        }
        activeItems.clear();
        // The key base depends on the flags. For example, flags 0 gives 10000, and in-range items
        // at indices 1 and 3 then give the keys 10001 and 10004.
        int prop = (frameInfo.getFlags()+1)*10000;
        // The window runs from one object count before the timestamp to two after it, clamped at
        // 0. For example, timestamp 1000 and count 200 give 800 to 1400.
        long minStart =  Math.max(0,frameInfo.getTimestamp() - frameInfo.getObjectCount());
        long maxEnd =  frameInfo.getTimestamp() + frameInfo.getObjectCount() + frameInfo.getObjectCount();
        for(int i = 0; i < pending.size(); i++){
            DataSource item = pending.get(i);
            if(isInRange(item,minStart,maxEnd)){
                float[] values = item.readSamples(frameInfo, listener);
                // The buffer key keeps accumulating the indices of the items in range.
                prop += i;
                SampleBlock block = ThreadManager.getInstance().obtainBuffer(values,prop, item.hasSpatialData());
                activeItems.add(block);
            }
        }
        SpatialLog.debug("ProjectPlayItem trackPlayItem readData "+(System.currentTimeMillis()-startMs) +" size "+pending.size()+" active size "+activeItems.size() +" gain "+mixSettings.getGain());
        float gain = mixSettings.getGain();
        if(mixSettings.isSoloed()){
            gain = 1f;
        }
        float scale = 1f;
        // When all takes are managed, the inputs are mixed with scale 5 instead of 1.
        if(mixSettings.allTakesManaged()){
            scale = 5f;
        }
        float[] result = mixInputs(activeItems,scale, channelMode);
        // Clears the busy flag on every block from obtainBuffer before the list is emptied, so no
        // block stays flagged after this frame.
        for(SampleBlock block : (List<SampleBlock>) activeItems){
            block.setBusy(false);
        }
        activeItems.clear();
        SpatialLog.debug("ProjectPlayItem trackPlayItem readData mix "+(System.currentTimeMillis()-startMs ));
        if(!mixSettings.isSoloed()){
            // submitRendered receives the buffer before the gain is applied below, together with
            // the gain value.
            submitRendered(this, result, gain);
        }
        if(gain != 1f){
             applyGain(result,gain);
        }
        SpatialLog.debug("ProjectPlayItem trackPlayItem readData effect "+(System.currentTimeMillis()-startMs )+" exportPlayerVolume:"+exportPlayerVolume+" gain:"+gain);
        return  result;
    }

    public final boolean isInRange(DataSource item,long minStart, long maxEnd ){
        // An item passes when its getSize is above minStart and its getDuration is below maxEnd;
        // both bounds are strict.
        return  item.getSize() > minStart && item.getDuration() < maxEnd ;
    }


    public void setChannelMode(ChannelLayout mode) {
        // Takes effect only for items built by a later loadItems call, because each item copies
        // the mode in configure.
        this.channelMode = mode;

    }

    public void loadItems(AudioTrack2 mixSettings, PlayItemRegistry.PlayItemKind trackKind) {
        // pending is cleared first, so a repeated call replaces the items instead of appending to
        // them.
        pending.clear();
        this.mixSettings = mixSettings;
        for (AudioTake audioTake : mixSettings.getTakes()) {
            TakePlayItem item = (TakePlayItem) PlayItemRegistry.getInstance().getOrCreateItem(TrackType.TAKE, trackKind);
            item.configure(this.mixSettings, audioTake, renderContext,channelMode);
            item.setListener(listener);
            pending .add(item);        }
    }
}
