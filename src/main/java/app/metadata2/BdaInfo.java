/*
 * Holds eight descriptive strings about a device and an app, filled through the nested Builder.
 * Each Builder setter stores one value and returns the same builder, so calls can be chained
 * before build(). build() hands the builder to the constructor, which copies every field. toString
 * then joins the values into one formatted line. Fields on both classes are public and non-final,
 * so they can still be changed after building.
 */
package app.metadata2;

public class BdaInfo {
	  /**
	   * Copies the values as they are at this moment, so later setter calls on the same builder do
	   * not reach an object that is already built.
	   */
	  public BdaInfo(BdaInfo.Builder builder) {
	    this.manufacturer = builder.manufacturer;
	    this.modelName = builder.modelName;
	    this.osVersion = builder.osVersion;
	    this.appName = builder.appName;
	    this.appVersion = builder.appVersion;
	    this.platform = builder.platform;
	    this.locale = builder.locale;
	    this.timezone = builder.timezone;
	  }

	  public String manufacturer;
	  public String modelName;
	  public String osVersion;
	  public String appName;
	  public String appVersion;
	  public String platform;
	  public String locale;
	  public String timezone;

	  @Override
	  public String toString() {
	    // With values M, X1, 11, A, 2.0, P, en_US and UTC the result is "BDA (M X1; 11) A/2.0 (P;
	    // en_US UTC)"; a field that was never set appears as "null".
	    return String.format("BDA (%s %s; %s) %s/%s (%s; %s %s)",
	        manufacturer, modelName, osVersion, appName, appVersion, platform, locale, timezone);
	  }

	  /**
	   * Builder to construct the Bda object
	   */
	  public static class Builder {
	    public String manufacturer;
	    public String modelName;
	    public String osVersion;
	    public String appName;
	    public String appVersion;
	    public String platform;
	    public String locale;
	    public String timezone;

	    public Builder() {
	    }

	    public Builder setManufacturer(String manufacturer) {
	      this.manufacturer = manufacturer;
	      return this;
	    }

	    public Builder setModelName(String modelName) {
	      this.modelName = modelName;
	      return this;
	    }

	    public Builder setOsVersion(String osVersion) {
	      this.osVersion = osVersion;
	      return this;
	    }

	    public Builder setAppName(String appName) {
	      this.appName = appName;
	      return this;
	    }

	    public Builder setAppVersion(String appVersion) {
	      this.appVersion = appVersion;
	      return this;
	    }

	    public Builder setPlatform(String platform) {
	      this.platform = platform;
	      return this;
	    }

	    public Builder setLocale(String locale) {
	      this.locale = locale;
	      return this;
	    }

	    public Builder setTimezone(String timezone) {
	      this.timezone = timezone;
	      return this;
	    }

	    /**
	     * Each call makes a new, separate object, so one builder can produce several snapshots.
	     */
	    public BdaInfo build() {
	      return new BdaInfo(this);
	    }
	  }
}
