/*
 * Holds an API key that is validated at construction and names the header it belongs in through
 * getType.
 */
package auth;

import util.Validator;

public class ApiKeyHeader implements ApiHeader {
    public final String apiKey;

    public ApiKeyHeader(String value) {
        // Validator.requireNonBlank with the label APIKey decides what is accepted, and the field
        // stores its return value.
        this.apiKey = Validator.requireNonBlank(value, "APIKey");
    }

    public String getApiKey() {
        return this.apiKey;
    }

    @Override
    public final String getType() {
        return "X-CSX-APIKEY";
    }
}
