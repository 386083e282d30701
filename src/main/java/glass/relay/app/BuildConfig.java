package glass.relay.app;

public final class BuildConfig {
    public static final boolean DEBUG = false;

    public static final String APPLICATION_ID = "glass.relay";

    public static final String BUILD_TYPE = "release";

    public static final String BUILD_ID = "5c2491144ac74343503bf505a4979098";

    public static final String BUILD_COMMIT = "c393a55049f22f69801eb9b512bc986a362bdc50";

    public static final int VERSION_CODE = 22;

    public static final String VERSION_NAME =
            "1.0.18";

    public static final String SUPABASE_ANON_KEY = "YOUR_SUPABASE_ANON_KEY";

    public static final boolean SIDELOAD = true;

    public static final boolean FCM = false;

    public static final boolean GLASSES_OTA = false;

    public static final boolean PLAID = false;

    public static final boolean TRADING = false;

    public static final boolean BILLING_LINKS = true;

    public static final boolean HEALTH_CONNECT = false;

    public static final boolean DIAG_BUNDLE = false;
}
