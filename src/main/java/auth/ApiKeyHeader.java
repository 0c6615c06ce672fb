package auth;

import util.Checks;

public class ApiKeyHeader implements ApiHeader {
    public final String apiKey;

    public ApiKeyHeader(String value) {
        this.apiKey = Checks.requireNonBlank(value, "APIKey");
    }

    public String getApiKey() {
        return this.apiKey;
    }

    @Override
    public final String getType() {
        // The header name is fixed; only the key differs between instances.
        return "X-CSX-APIKEY";
    }
}
