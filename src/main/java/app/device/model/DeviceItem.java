/*
 * A mutable record for one device: type and cast-mode codes, display name, IP, a selection flag
 * that the list adapter toggles, and an update time. The constructor sets every field, and
 * toString prints them all, with the flag under the label isSelected.
 */
package app.device.model;

public class DeviceItem {
    public int deviceType;
    public int castMode;
    public String name;
    public String ip;
    public boolean selected;
    public long updateTime;

    public DeviceItem(int deviceType, int castMode, String name, String ip, boolean selected,
            long updateTime) {
        this.deviceType = deviceType;
        this.castMode = castMode;
        this.name = name;
        this.ip = ip;
        this.selected = selected;
        this.updateTime = updateTime;
    }

    @Override
    public String toString() {
        return "DeviceItem{" +
                "deviceType=" + deviceType +
                ", castMode=" + castMode +
                ", name='" + name + '\'' +
                ", ip='" + ip + '\'' +
                ", isSelected=" + selected +
                ", updateTime=" + updateTime +
                '}';
    }
}
