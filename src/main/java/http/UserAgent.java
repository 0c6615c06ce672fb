/*
 * The Builder collects the required name and version plus three optional parts. build() turns them
 * into the string, which toString() returns unchanged.
 */
package http;

import java.util.Locale;

/** A User-Agent value: "name/version (app; device; locale)", leaving out the parts not known. */
public class UserAgent {
    public final String value;

    public UserAgent(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }

    public static class Builder {
        public final String name;
        public final String version;
        public String appName;
        public String deviceName;
        public Locale locale;

        public Builder(String name, String version) {
            this.name = name;
            this.version = version;
        }

        public Builder setAppName(String appName) {
            this.appName = appName;
            return this;
        }

        public Builder setDeviceName(String deviceName) {
            this.deviceName = deviceName;
            return this;
        }

        public Builder setLocale(Locale locale) {
            this.locale = locale;
            return this;
        }

        public UserAgent build() {
            StringBuilder details = new StringBuilder();
            // With name "Loader", version "1.0", appName null, deviceName "Pixel" and an en-US
            // locale, this gives "Loader/1.0 (Pixel; en-US)". With no parts it gives just
            // "Loader/1.0".
            for (String part : new String[] {appName, deviceName, locale == null ? null : locale.toLanguageTag()}) {
                if (part != null && !part.isEmpty()) {
                    // The "; " separator is added only after some part is already appended, so the
                    // list never starts with a separator.
                    details.append(details.length() == 0 ? "" : "; ").append(part);
                }
            }
            return new UserAgent(name + "/" + version + (details.length() == 0 ? "" : " (" + details + ")"));
        }
    }
}
