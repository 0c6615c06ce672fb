package audio.monitor;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;

import app.pitch.SpatialLog;

import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class AudioParamWriter {

    public static final String TAG = "b";
    public final AudioManager audioManager;
    /**
     * Has a single thread, so delayed writes for different keys run one after another, never at
     * the same time.
     */
    final public ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
    public final HashMap pendingWrites = new HashMap<>();
    public final Context context;

    public AudioParamWriter(AudioManager audioManager, Context context) {
        this.audioManager = audioManager;
        this.context = context;
    }

    public void setParameters(String keyValuePairs) {
        SpatialLog.debug(TAG, "ready setParameters to db:" + keyValuePairs);
        audioManager.setParameters(keyValuePairs);

        // Only the first two pieces are used, so "a=1" gives key "a" and value "1". Text with no
        // "=" still reaches AudioManager but is never stored.
        final String[] params = keyValuePairs.split("=");
        if (params.length < 2) {
            return;
        }
        final String keyName = params[0];
        final String keyValue = params[1];

        synchronized (pendingWrites) {
            ScheduledFuture future = (ScheduledFuture) pendingWrites.get(keyName);
            if (future != null) {
                // cancel(true) also interrupts a write that is already running. That write sees
                // the interrupt and leaves the new map entry in place.
                future.cancel(true);
            }
            future = executor.schedule(() -> {
                writeParameter(keyValuePairs, params, keyName, keyValue);
            }, 500, TimeUnit.MILLISECONDS);
            pendingWrites.put(keyName, future);
        }
    }

    /**
     * Looks up an existing row for this feature and key, updating it if found and inserting one
     * otherwise. If the query throws or returns null, nothing is stored, and this key's map entry
     * stays until the next call for the key replaces it.
     */
    public final void writeParameter(String keyValuePairs, String[] params, String keyName, String keyValue) {
        SpatialLog.debug(TAG, "setParameters to db:" + keyValuePairs);

        String feature = "music_creation";
        ContentValues mVal = new ContentValues();
        ContentResolver resolver = context.getContentResolver();
        //先查找是否之前已经存在该feature的内容
        Cursor cursor = null;
        String[] selectionArgs = {feature, params[0]};
        try {
            Uri query_uri = Uri.parse("content://extaudio/info");
            String sortOrder = "feature = ? and key_name = ?";
            cursor = resolver.query(query_uri, null, sortOrder, selectionArgs, null);
        } catch (Exception e) {
            SpatialLog.error(TAG, "", e);
        }

        if (cursor == null) {
            return;
        }

        int count = cursor.getCount();
        Uri result = null;
        int up = 0;
        //mVal为要存入的内容
        mVal.put("feature", feature);
        mVal.put("key_name", keyName);
        mVal.put("key_value", keyValue);
        mVal.put("version", "1");
        // The two enable keys are stored with hal_sync "0", and every other key with "1".
        if (keyValuePairs.startsWith("somc-monitoring-enable") || keyValuePairs.startsWith("somc-monitoring-reverb-enable")) {
            mVal.put("hal_sync", "0");
        } else {
            mVal.put("hal_sync", "1");
        }

        if (count > 0) {
            Uri uri = Uri.parse("content://extaudio/info/1");//要更改数据的URI
            try {
                String whereClause = "feature = ? and key_name = ?";//用于更改的where子句
                up = resolver.update(uri, mVal, whereClause, selectionArgs);
            } catch (Exception e) {
                SpatialLog.error(TAG, "", e);
            }
            SpatialLog.debug(TAG, "update:" + up);
        } else {//第一次存入该feature的内容
            try {
                Uri uri = Uri.parse("content://extaudio/info");//要存入数据的URI
                result = resolver.insert(uri, mVal);
            } catch (Exception e) {
                SpatialLog.error(TAG, "", e);
            }
            SpatialLog.debug(TAG, "insert:" + result);
        }
        // A running write that was cancelled has already been replaced by a newer pending one.
        synchronized (pendingWrites) {
            if (!Thread.currentThread().isInterrupted()) {
                pendingWrites.remove(keyName);
            }
        }
        cursor.close();
    }
}
