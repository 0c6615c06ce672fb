/*
 * Render listener attached to each export renderer; it holds its exporter, but its onRender does
 * nothing.
 */
package app.audio.wav;

import app.audio2.AudioRenderer;

public final class ExporterCallback implements AudioRenderer.RenderListener {

    public final AudioExporter exporter;

    public ExporterCallback(AudioExporter exporter) {
        this.exporter = exporter;
    }

    @Override
    public void onRender() {
    }

}
