/*
 * Reports the active network as one long value, with the type in the upper 32 bits and the subtype
 * in the lower bits. It returns 0 when nothing is connected.
 */
package pl.evrelia.mbook;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Connectivity {
	/**
	 * These match the TelephonyManager NETWORK_TYPE values of the same names.
	 */
	public static final int NETWORK_TYPE_EHRPD = 14;
	public static final int NETWORK_TYPE_EVDO_B = 12;
	public static final int NETWORK_TYPE_HSPAP = 15;
	public static final int NETWORK_TYPE_IDEN = 11;
	public static final int NETWORK_TYPE_LTE = 13;
	
	public static long getConnectionType(Context context){
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		long connectionType = 0;
		if (info != null && info.isConnected()) {
				// network type in the high 32 bits, subtype in the low bits
				connectionType = ((long) info.getType() << 32) | info.getSubtype();
				Utils.log("TYPE:"+info.getType()+"   sUBTYPE:"+info.getSubtype());
		}
		return connectionType;
	}
}
