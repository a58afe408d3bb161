/*
 * Names of notifications as String constants, so senders and listeners share one spelling; every
 * value carries the same Lns prefix.
 */
package com.obvavia.longrange;

public class Notifications
{
	public static final String ApplicationResumed = "LnsApplicationResumed";
	public static final String ApplicationPaused = "LnsApplicationPaused";
	/**
	 * Some field names differ from their values, for example SysBackButtonDown holds
	 * LnsSysButtonDown and the three schema fields hold AppDefinition names, so code matching raw
	 * strings must use the values.
	 */
	public static final String SysBackButtonDown = "LnsSysButtonDown";
	public static final String AllFormsClosed = "LnsAllFormsClosed";
	public static final String ConsoleEnabledChanged = "LnsConsoleEnabledChanged";
	public static final String ClientLoggingEnabledChanged = "LnsClientLoggingEnabledChanged";
	public static final String ServerLoggingEnabledChanged = "LnsServerLoggingEnabledChanged";
	public static final String LoadSchemaStarted = "LnsAppDefinitionRetrieveStarted";
	public static final String LoadSchemaCompleted = "LnsAppDefinitionRetrieveCompleted";
	public static final String CheckForNewSchemaVersionCompleted = "LnsAppDefinitionCheckNewOnServerCompleted";
	public static final String OpenApplicationAbout = "LnsOpenApplicationAbout";
	public static final String OpenApplicationSettings = "LnsOpenApplicationSettings";
	public static final String OperationCompleted = "LnsOperationCompleted";
	
}
