/*
 * Holds the outcome of a lens-switch zoom factor lookup: a status plus either a list of zoom
 * factors or an error message, with toString printing the one that fits the status.
 */
package jp.co.draratro.hes.spatial.av.tool.plugin.shoots;

import java.util.List;

public class LensSwitchZoomFactorResult {

    /**
     * Only SUCCESS makes toString print zoom factors, while the other two statuses print the error
     * message instead.
     */
    public enum Status {
        SUCCESS,
        TELEPHOTO_LENS_UNAVAILABLE,
        FAILURE
    }

    private final Status status;
    private final List<Double> zoomFactors;
    private final String errorMessage;

    /**
     * Arguments are stored as given, with no null checks or copying.
     */
    public LensSwitchZoomFactorResult(Status status, List<Double> zoomFactors, String errorMessage) {
        this.status = status;
        this.zoomFactors = zoomFactors;
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public Status getStatus() {
        return status;
    }

    public List<Double> getZoomFactors() {
        return zoomFactors;
    }

    @Override
    public String toString() {
        if (getStatus() == Status.SUCCESS) {
            return "LensSwitchZoomFactorResult{" +
                   "status=" + status +
                   ", zoomFactors=" + zoomFactors +
                   '}';
        } else {
            // Reached for both TELEPHOTO_LENS_UNAVAILABLE and FAILURE.
            return "LensSwitchZoomFactorResult{" +
                   "status=" + status +
                   ", errorMessage='" + errorMessage + '\'' +
                   '}';
        }
    }
}
