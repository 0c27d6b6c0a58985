/*
 * Collects the initialization options. Only the home folder is written into the engine record
 * (text field 0); the brand name and the proximity, phone-state and volume-change flags live in
 * Java fields for PelvifenCore's getters.
 */
package com.pelvifen;

/**
 * Settings for PelvifenCore.initialize. The engine reads the home folder (and the DNS details
 * that PelvifenCore adds); the other fields are read by PelvifenCore itself.
 */
public class IniData extends PelvifenData {
    private String homeFolder_;
    private String brandName_;
    /**
     * The three flags default to false, so a new IniData turns none of these features on; the
     * tests set them one at a time.
     */
    private boolean useProximity_;
    private boolean useTelState_;
    private boolean useVolChange_;

    public String getHomeFolder()  { return homeFolder_; }
    public String getBrandName()   { return brandName_; }
    public boolean getUseProximity() { return useProximity_; }
    public boolean getUseTelState()  { return useTelState_; }
    public boolean getUseVolChange() { return useVolChange_; }

    public void setHomeFolder(String homeFolder) { homeFolder_ = homeFolder; setText(0, homeFolder); }
    public void setBrandName(String brandName)   { brandName_ = brandName; }
    public void setUseProximity(boolean useProximity) { useProximity_ = useProximity; }
    public void setUseTelState(boolean useTelState)   { useTelState_ = useTelState; }
    public void setUseVolChange(boolean useVolChange) { useVolChange_ = useVolChange; }
}
