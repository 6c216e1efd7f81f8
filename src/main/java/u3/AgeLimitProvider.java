package u3;

/** The age from which the AI summary may be used without a parent's consent. */
public final class AgeLimitProvider {
    private static final AgeLimitProvider INSTANCE = new AgeLimitProvider();

    private AgeLimitProvider() {
    }

    public static AgeLimitProvider getInstance() {
        return INSTANCE;
    }

    /** The age, as the statement shows it; empty where no limit applies. */
    public String getAgeLimit() {
        return "18";
    }
}
