/*
 * Callback contract that receives an error as a String.
 */
package audio.input;

public interface ErrorListener {
    void onError(String error);
}
