package com.obvavia.longrange;

/**
 * Class containing nv methods that read the built in configuration and determine settings
 * within the client application.
 */
public class NVBuiltinConfiguration
	{
	//============================================================
	/**
	 * Get disclaimer document
	 * @return Name of the document containing the disclaimer.
	 */
	public static native String disclaimerDocument();

	/**
	 * Each of these flags is read from the built-in configuration. The menu, settings and action
	 * screens use them to enable or hide features for this client build.
	 */
	public static native boolean allowCallPhone();

	public static native boolean allowCloseAllForms();

	public static native boolean allowSchemaRefresh();

	public static native boolean allowConfigureProfiles();

	public static native boolean alwaysEnableFormSessionsOrganizer();

	public static native boolean showDevelopmentConfigItem();
	
	public static native boolean showDebugModeConfigItem();

	public static native boolean showVisualOBVAVIADebuggingConfigItem();
	
	public static native boolean showCredentialManager();

	public static native boolean showServerLoggingConfigSection();
	
	public static native boolean showSettingsItem();

	/**
	 * These strings are also taken from the built-in configuration rather than from a server
	 * profile.
	 */
	public static native String privacyPolicyUrl();

	public static native String sslPinningPubKeySHA256();

	}
