package app.net.model.core.settings;

/** Network settings of the web-storage client; identifier names this device to the service (null: none set). */
public class NetworkSettings {
    public static String identifier;
}
