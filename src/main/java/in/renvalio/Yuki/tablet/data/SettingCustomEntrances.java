/*
 * Serializable holder around an array of SettingCustomEntrance items, so the whole set travels as
 * one object; the getter returns the stored array itself, not a copy.
 */
package in.renvalio.Yuki.tablet.data;

import java.io.Serializable;

public class SettingCustomEntrances implements Serializable{
    private static final long serialVersionUID = 1L;
    private SettingCustomEntrance[] setting_custom_entrances;
    public SettingCustomEntrance[] getSetting_custom_entrances() {
        return setting_custom_entrances;
    }
    public void setSetting_custom_entrances(
            SettingCustomEntrance[] setting_custom_entrances) {
        this.setting_custom_entrances = setting_custom_entrances;
    }
    
}
