package app.audio.wav;

import talmenia.AudioStatusSource.DecodeStatus;

/**
 * Predicate over DecodeStatus events; implementations return true to select one.
 */
public interface EventFilter {
  /**
   * Checks if the specified event is matched to the condition of this filter.
   * @param event Event to test.
   * @return true if the event is matched, otherwise false.
   */
  boolean test(DecodeStatus event);
}
