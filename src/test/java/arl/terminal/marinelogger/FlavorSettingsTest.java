/*
 * Pins the values FlavorSettings returns for this flavour: directory names and the paths built
 * from them, the log file name, the demo registration link and the broadcast action names.
 */
package arl.terminal.marinelogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FlavorSettingsTest {
    @Test
    public void flavourNamesPathsAndActions() {
        assertEquals("COHM", FlavorSettings.getApplicationDirectory());
        assertEquals("/" + FlavorSettings.getCompanyDirectory() + "/" + FlavorSettings.getApplicationDirectory()
                + "/" + FlavorSettings.getSystemDirectory(), FlavorSettings.getApplicationSystemPath());
        assertEquals("/ARL/.system", FlavorSettings.getCompanySystemPath());
        assertEquals("containeryardheatmonitor.log", FlavorSettings.getLogFileName());
        // The demo link is a format string whose placeholder takes the code, with another query
        // parameter following it.
        assertTrue(String.format(FlavorSettings.getDemoRegisterLink(), "X1").contains("code=X1&"));

        // Passing the action as the message makes a failure name the action that lacks the prefix.
        for (String action : new String[]{FlavorSettings.getIntentApiVersionUpdate(), FlavorSettings.getIntentSyncInProgress(),
                FlavorSettings.getIntentSyncNotSynced(), FlavorSettings.getIntentSyncSuccess(), FlavorSettings.getIntentSyncError(),
                FlavorSettings.getIntentSyncInvalidate(), FlavorSettings.getIntentUnauthorized()})
            assertTrue(action, action.startsWith(BuildConfig.APPLICATION_ID + "."));
    }
}
