package com.obvavia.longrange;

/**
 * The object that represents the application instance
 * This class contains {@code application} properties from schema
 */
public class NVApplicationAppObject
	{
	//============================================================
	/**
	 * Gets the developer id of the application
	 * @param  appSchema
	 * 	The peer representing the application object
	 * @return
	 * 	The developer id of this application
	 */
	public static native String getDeveloperID(long appSchema);
	
	//============================================================
	/**
	 * Gets the developer name of the application
	 * @param  appSchema
	 * 	The peer representing the application object
	 * @return
	 * 	The developer name of this application
	 */
	public static native String getDeveloperName(long appSchema);

	//============================================================
	/**
	 * Gets the schema version of the application
	 * @param  appSchema
	 * 	The peer representing the application object
	 * @return
	 * 	The schema version
	 */
  	public static native String getSchemaVersion(long appSchema);

	/**
	 * Reads the schema's private-menu flag. The private user menu is loaded only when this returns
	 * true.
	 */
	public static native boolean getShowPrivateMenu(long appSchema);		
  	}
