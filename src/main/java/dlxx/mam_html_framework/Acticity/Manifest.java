/*
 * Holds permission names as string constants: three standard Android location permissions, plus
 * three custom ones under the app's own prefix that cover access to its download manager and
 * sending download-completed intents.
 */
package dlxx.mam_html_framework.Acticity;

public final class Manifest {

	public static final class permission {
		public static final String ACCESS_COARSE_LOCATION="android.permission.ACCESS_COARSE_LOCATION";
		
		public static final String ACCESS_FINE_LOCATION="android.permission.ACCESS_FINE_LOCATION";
		
		public static final String ACCESS_LOCATION_EXTRA_COMMANDS = "android.permission.ACCESS_LOCATION_EXTRA_COMMANDS";
		
		public static final String ACCESS_DOWNLOAD_MANAGER_SUGER = "com.dlxx.mam.permission.ACCESS_DOWNLOAD_MANAGER_SUGER";
		
		public static final String ACCESS_DOWNLOAD_MANAGER_ADVANCED_SUGER = "com.dlxx.mam.permission.ACCESS_DOWNLOAD_MANAGER_ADVANCED_SUGER";

		public static final String SEND_DOWNLOAD_COMPLETED_INTENTS_SUGER="com.dlxx.mam.permission.SEND_DOWNLOAD_COMPLETED_INTENTS_SUGER";
	}
}
