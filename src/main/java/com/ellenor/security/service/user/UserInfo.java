/*
 * Holds the per-install user state that UserInfoService persists. A null field means the value is
 * unset, and isDeviceRegistered and isCustomerConfigured test exactly that.
 */
package com.ellenor.security.service.user;

public class UserInfo {

    private Integer idCustomer;
    private Integer idDevice;
    private Integer appVersion;
    private String gcmRegId;
    /**
     * Boxed and possibly null; isActivated returns it unchanged, so a caller that unboxes it needs
     * a non-null value.
     */
    private Boolean activated;
    private String activationCode;
    /**
     * Boxed; UserInfoService.saveUserInfo unboxes it, so it must be non-null before saving.
     */
    private Long externalFilesRefresh;

    public Integer getIdCustomer() {
        return idCustomer;
    }

    public void setIdCustomer(Integer idCustomer) {
        this.idCustomer = idCustomer;
    }

    public Integer getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(Integer appVersion) {
        this.appVersion = appVersion;
    }

    public String getGcmRegId() {
        return gcmRegId;
    }

    public void setGcmRegId(String gcmRegId) {
        this.gcmRegId = gcmRegId;
    }

    public Integer getIdDevice() {
        return idDevice;
    }

    public void setIdDevice(Integer idDevice) {
        this.idDevice = idDevice;
    }

    public boolean isDeviceRegistered() {
        return idDevice != null;
    }

    public boolean isCustomerConfigured() {
        return idCustomer != null;
    }

    public Boolean isActivated() {
        return activated;
    }

    public void setActivated(Boolean activated) {
        this.activated = activated;
    }

    public String getActivationCode() {
        return activationCode;
    }

    public void setActivationCode(String activationCode) {
        this.activationCode = activationCode;
    }

    public Long getExternalFilesRefresh() {
        return externalFilesRefresh;
    }

    public void setExternalFilesRefresh(Long externalFilesRefresh) {
        this.externalFilesRefresh = externalFilesRefresh;
    }

    /**
     * Leaves out activationCode and externalFilesRefresh.
     */
    @Override
    public String toString() {
        return "UserInfo{" +
                "idCustomer=" + idCustomer +
                ", idDevice=" + idDevice +
                ", appVersion=" + appVersion +
                ", gcmRegId='" + gcmRegId + '\'' +
                ", activated='" + activated + '\'' +
                '}';
    }
}
