package app.net.api.model;

/** The web-storage API that the relay calls speak; its version goes with them as x-v. */
public class WebApi {
    public static final String API_VERSION_4WSP = "2.0";
}
