package main;

/** The device name that HTTP requests carry as their user agent. */
public final class DeviceInfo {

    private DeviceInfo() {
    }

    public static String userAgent() {
        return GameCanvas.platformName;
    }
}
