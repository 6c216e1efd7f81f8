package config;

/** Switches of this build. */
public class FeatureFlags {
    /** Background work (the periodic file check) is left out when set. */
    public static boolean skipBackgroundWork = false;
    /** The network settings (Wi-Fi file transfer, network places) are on the settings screen when set. */
    public static boolean networkSettingsAvailable = false;
}
