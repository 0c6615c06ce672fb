/*
 * Declares a video encoding pipeline fed through an input Surface, with a save path, rotation,
 * start, shutdown and release calls, a SaveCallback for the save result, and the recorded time.
 */
package jp.co.draratro.hes.spatial.av.tool.plugin.shoots;

import android.view.Surface;

/**
 * 動画処理のパイプライン
 */
public interface VideoRecordingPipeline {

    Surface getInputSurface();

    void frameAvailable();

    void start();

    void shutdown();

    void setRecordPath(String savePath);

    void setRecordRotate(int rotate);

    int getRecordRotate();

    void setSaveCallback(SaveCallback callback);

    void release();

    /**
     * 動画保存ステータス通知インターフェース
     */
    interface SaveCallback {

        /*
         * 動画保存完了通知
         */
        void onRecordSaveFinish(boolean success);
    }

    /**
     * 動画録画時間取得
     */
    long getRecordTime();
}
