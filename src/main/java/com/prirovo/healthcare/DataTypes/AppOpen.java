/*
 * Plain record of one app launch: when it opened, the time zone offset and name, OS, app and
 * firmware versions, and two scores; every field except phone_os comes from the constructor.
 */
package com.prirovo.healthcare.DataTypes;

public class AppOpen {
    /**
     * Fixed by this initializer; the constructor never sets it.
     */
    public String phone_os = "Android";
    public long opened_on;
    public int tz_offset;
    public String tz_name;
    public String os_version;
    public int app_version_code;
    public String fw_version;
    public int satisfaction_score;
    public int usage_score;

    public AppOpen(long opened_on,
                   int tz_offset,
                   String tz_name, String os_version, int app_version_code,
                   String fw_version,
                   int satisfaction_score,
                   int usage_score){
        this.opened_on = opened_on;
        this.tz_offset = tz_offset;
        this.tz_name = tz_name;
        this.os_version = os_version;
        this.app_version_code = app_version_code;
        this.fw_version = fw_version;
        this.satisfaction_score = satisfaction_score;
        this.usage_score = usage_score;
    }
}
