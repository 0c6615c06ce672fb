/*
 * Builds one map per supported resolution, in the order the manager returns them. Each map holds
 * the width, the height and a list of frame-rate entries built from that resolution's ranges.
 */
package app.audio;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.draratro.hes.spatial.av.tool.plugin.shoots.VideoRecordManager;

/**
 * Pure helper that converts {@link VideoRecordManager} capability queries into the wire format
 * returned by the {@code getSupportedResolutionsAndFrameRates} method call.
 */
public abstract class ResolutionListBuilder {

  public static List<Map<String, Object>> buildResolutionList(VideoRecordManager videoRecordManager) {
    final var resolutions = videoRecordManager.getSupportedResolutions();
    final var resolutionList = new ArrayList<Map<String, Object>>();
    for (final var resolution : resolutions) {
      final var frameRateRanges = videoRecordManager.getSupportedFrameRates(resolution);
      final var frameRateList = frameRateRanges.stream().map(fpsRange -> {
        final var min = fpsRange.getLower();
        final var max = fpsRange.getUpper();
        // Bounds with the same intValue give a fixed entry, so [30, 30] becomes {type: fixed,
        // value: 30}. Otherwise [15, 30] becomes {type: variable, min: 15, max: 30}.
        if (min.intValue() == max.intValue()) {
          return Map.of("type", "fixed", "value", min);
        } else {
          return Map.of("type", "variable", "min", min, "max", max);
        }
      }).toList();

      // Map.of builds an immutable map and throws on any null value; the frame-rate list from
      // toList is also unmodifiable.
      resolutionList.add(Map.of("width", resolution.getWidth(),
          "height", resolution.getHeight(), "frameRates", frameRateList));
    }
    return resolutionList;
  }
}
