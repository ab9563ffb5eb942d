package app.util.device.info.settings;

/**
 * The class object is the lock MainApplication holds while it reads settings.properties.
 */
public final class DeviceInfo {
}
