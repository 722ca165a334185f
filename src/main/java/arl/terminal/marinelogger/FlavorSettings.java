/*
 * Holds the fixed constants of this client/server flavor (the server and time-server addresses,
 * on-device directory paths, the log file name, broadcast intent action strings, and registration
 * and privacy links), each exposed through a static getter. The directory paths are built once
 * when the class loads, from the company, application and system directory segments. Callers read
 * them only through the getters, so the values cannot change at run time.
 */
package arl.terminal.marinelogger;

public class FlavorSettings extends ServerFlavorSettings {
    /**
     * Filled during static initialization by calling getServerApiPath(), so that method runs
     * before the fields declared below it are assigned.
     */
    private static final String targetServerPath = getServerApiPath();
    private static final String systemDirectory = ".system";
    private static final String companyDirectory = "ARL";
    private static final String appName = "cohm";

    /**
     * Resolves to "/ARL/.system", the company-wide system folder shared across its apps, as
     * opposed to the per-app path below.
     */
    private static final String companySystemPath = "/" + companyDirectory + "/" + systemDirectory;
    /**
     * Resolves to "/ARL/COHM/.system".
     */
    private static final String applicationSystemPath = "/" + companyDirectory + "/" + appName.toUpperCase() + "/" + systemDirectory;
    private static final String log_file_name = "containeryardheatmonitor.log";

    /**
     * Every action string shares the application-id prefix, which keeps these broadcasts apart
     * from those of other apps built from the same code.
     */
    private static final String intent_api_version_update =      	"arl.terminal.containeryardheatmonitor.API_VERSION_UPDATE";
    private static final String intent_sync_in_progress = 			"arl.terminal.containeryardheatmonitor.SYNC_IN_PROGRESS";
    private static final String intent_sync_not_synced =          "arl.terminal.containeryardheatmonitor.NOT_SYNCED";
    private static final String intent_sync_success = 				"arl.terminal.containeryardheatmonitor.SYNC_SUCCESS";
    private static final String intent_sync_error = 				    "arl.terminal.containeryardheatmonitor.SYNC_ERROR";
    private static final String intent_sync_invalidate = 			  "arl.terminal.containeryardheatmonitor.intents.sync.invalidate";
    /**
     * Holds one %s placeholder, so a caller must fill it with a single argument through
     * String.format before the link is usable.
     */
    private static final String demoRegisterLink = "https://cloud.vendor.example/ml-plus/demo?code=%s&bo=prod&app=cohm";
    private static final String freeSignUpRegisterLink = "";
    private static final String intent_unauthorized = 			"arl.terminal.containeryardheatmonitor.INTENT_UNAUTHORIZED";

    private static final String PRIVACY_POLICY_API_URL = "https://www.vendor.example/sites/default/files/file/Privacy.pdf";

    public static String getPrivacyPolicyApiUrl() {
        return PRIVACY_POLICY_API_URL;
    }

    public static String getIntentSyncInProgress() {
        return intent_sync_in_progress;
    }

    public static String getIntentSyncNotSynced() {
        return intent_sync_not_synced;
    }

    public static String getIntentSyncSuccess() {
        return intent_sync_success;
    }

    public static String getIntentSyncError() {
        return intent_sync_error;
    }

    public static String getIntentApiVersionUpdate() {
        return intent_api_version_update;
    }

    public static String getIntentUnauthorized() {
        return intent_unauthorized;
    }


    ///////////////////////////////////////////////////////////////////////////////////////////



    public static String getApplicationDirectory() {
        // Upper-cases appName, so it yields "COHM", the same segment used inside
        // applicationSystemPath; the directory name and the path stay consistent.
        return appName.toUpperCase();
    }

    public static String getAppName() {
        return appName;
    }

    public static String getArlTimeServerUrl() {
        return "https://ml.vendor.example/api/mobile/time/";
    }

    /**
     * Because this is called while targetServerPath is being initialized, it must keep returning a
     * literal; reading a non-constant static field of this class here would see null.
     */
    public static String getServerApiPath() {
        return "https://ml.vendor.example/";
    }

    public static String getApplicationSystemPath() {
        return applicationSystemPath;
    }

    public static String getSystemDirectory() {
        return systemDirectory;
    }

    public static String getCompanyDirectory() {
        return companyDirectory;
    }

    public static String getCompanySystemPath() {
        return companySystemPath;
    }

    public static String getLogFileName() {
        return log_file_name;
    }

    public static String getIntentSyncInvalidate() {
        return intent_sync_invalidate;
    }

    public static String getDemoRegisterLink() { return demoRegisterLink; }

    public static String getFreeSignUpRegisterLink() { return freeSignUpRegisterLink; }


}
