/*
 * Callback contract with one method for a level value and one for a list of samples.
 */
package audio.input;

import java.util.List;

public interface AudioDataListener {
    void onLevel(double d);

    void onSamples(List list);
}
