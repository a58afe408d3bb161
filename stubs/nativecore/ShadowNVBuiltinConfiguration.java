// Stand-in for the native library "ObvaviaMobileFramework": the natives of com.obvavia.longrange.NVBuiltinConfiguration.
package nativecore;

import com.obvavia.longrange.NVBuiltinConfiguration;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NVBuiltinConfiguration.class)
public class ShadowNVBuiltinConfiguration {
    @Implementation
    protected static String disclaimerDocument() {
        return Builtin.get().text("disclaimerDocument");
    }

    @Implementation
    protected static String privacyPolicyUrl() {
        return Builtin.get().text("privacyPolicyUrl");
    }

    /** The server key's SHA-256 (base64) that HTTPS requests pin, when the configuration sets one. */
    @Implementation
    protected static String sslPinningPubKeySHA256() {
        return Builtin.get().text("sslPinningPubKeySHA256");
    }

    @Implementation
    protected static boolean allowCallPhone() {
        return Builtin.get().flag("allowCallPhone");
    }

    @Implementation
    protected static boolean allowCloseAllForms() {
        return Builtin.get().flag("allowCloseAllForms");
    }

    @Implementation
    protected static boolean allowSchemaRefresh() {
        return Builtin.get().flag("allowSchemaRefresh");
    }

    @Implementation
    protected static boolean allowConfigureProfiles() {
        return Builtin.get().flag("allowConfigureProfiles");
    }

    @Implementation
    protected static boolean alwaysEnableFormSessionsOrganizer() {
        return Builtin.get().flag("alwaysEnableFormSessionsOrganizer");
    }

    @Implementation
    protected static boolean showDevelopmentConfigItem() {
        return Builtin.get().flag("showDevelopmentConfigItem");
    }

    @Implementation
    protected static boolean showDebugModeConfigItem() {
        return Builtin.get().flag("showDebugModeConfigItem");
    }

    @Implementation
    protected static boolean showVisualOBVAVIADebuggingConfigItem() {
        return Builtin.get().flag("showVisualOBVAVIADebuggingConfigItem");
    }

    @Implementation
    protected static boolean showCredentialManager() {
        return Builtin.get().flag("showCredentialManager");
    }

    @Implementation
    protected static boolean showServerLoggingConfigSection() {
        return Builtin.get().flag("showServerLoggingConfigSection");
    }

    @Implementation
    protected static boolean showSettingsItem() {
        return Builtin.get().flag("showSettingsItem");
    }
}
