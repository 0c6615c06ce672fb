/*
 * Immutable holder for one agreement: whether the user agreed, when (in milliseconds), the
 * free-form attributes, and the matching ids.
 */
package http;

import java.util.Map;

/** An agreement as the consent server returns it. */
public final class AgreementResponse {
    private final boolean agreed;
    private final long agreementTimeMs;
    private final Map<String, String> attributes;
    private final MatchingIds ids;

    /**
     * The attributes map reference is stored as given, so later changes to the caller's map show
     * through getAttributes().
     */
    public AgreementResponse(boolean agreed, long agreementTimeMs, Map<String, String> attributes, MatchingIds ids) {
        this.agreed = agreed;
        this.agreementTimeMs = agreementTimeMs;
        this.attributes = attributes;
        this.ids = ids;
    }

    public boolean isAgreed() {
        return agreed;
    }

    public long getAgreementTimeMs() {
        return agreementTimeMs;
    }

    /** Null when the response had no "attributes". */
    public Map<String, String> getAttributes() {
        return attributes;
    }
}
