package main;

/** The device name that HTTP requests carry as their user agent. */
public final class DeviceInfo {

    private DeviceInfo() {
    }

    public static String userAgent() {
        String platform = System.getProperty("microedition.platform");
        return platform == null ? "N/A" : platform;
    }
}
