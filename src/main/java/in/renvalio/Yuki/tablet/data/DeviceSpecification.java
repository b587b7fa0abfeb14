/*
 * Holds a flag for turning off hardware acceleration, kept as a CachedData under
 * Setting.NAME_DEVICE_SPECIFICATION. getInstance reads it from the database on each call and
 * returns null when nothing is stored. isVlcHardwareAccelerationDisabledByRemote returns false
 * both in that case and when the stored flag is false.
 */
package in.renvalio.Yuki.tablet.data;

import java.io.Serializable;

public class DeviceSpecification implements Serializable {

    private static final long serialVersionUID = 1L;
	
	private boolean vlcHardwareAccelerationDisabled = false;

    public static DeviceSpecification getInstance() {
        CachedData cachedData = CachedData.readFromDatabase(Setting.NAME_DEVICE_SPECIFICATION);
        return cachedData == null ? null : (DeviceSpecification) cachedData.getData();
    }

    public static boolean isVlcHardwareAccelerationDisabledByRemote() {
        DeviceSpecification deviceSpecification = getInstance();
        return deviceSpecification != null && deviceSpecification.isVlcHardwareAccelerationDisabled();
    }

    public boolean isVlcHardwareAccelerationDisabled() {
        return vlcHardwareAccelerationDisabled;
    }

    public void setVlcHardwareAccelerationDisabled(boolean vlcHardwareAccelerationDisabled) {
        this.vlcHardwareAccelerationDisabled = vlcHardwareAccelerationDisabled;
    }
}
