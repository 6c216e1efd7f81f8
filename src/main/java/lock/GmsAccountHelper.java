package lock;

/**
 * Stand-in for the account sign-in service that would let a user recover a forgotten PIN; no
 * account service runs on this host, so a registered PIN is only noted in the log.
 */
public class GmsAccountHelper {
    private static final GmsAccountHelper INSTANCE = new GmsAccountHelper();

    public static GmsAccountHelper getInstance() {
        return INSTANCE;
    }

    public void onPinRegistered() {
        android.util.Log.i("GmsAccountHelper", "PIN registered; no account service to link it to");
    }
}
