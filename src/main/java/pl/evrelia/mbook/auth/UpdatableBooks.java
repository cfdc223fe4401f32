/*
 * A list of UpdatableBook that renders itself as the comma-separated JSON objects placed inside
 * the books array of the update request.
 */
package pl.evrelia.mbook.auth;

import java.util.Vector;

public class UpdatableBooks extends Vector<UpdatableBook>{

	public String toString(String publisherCode) {
		StringBuffer sb = new StringBuffer();
		
		for(UpdatableBook b:this){
			sb.append("{\"productCode\":\"");
			sb.append(b.getProductCode());
			sb.append("\",\"bookContentVersion\":");
			sb.append(b.getBookContentVersion());
			sb.append(",\"publisherCode\":\"");
			sb.append(publisherCode);
			sb.append("\"},");
		}
		// Drops the trailing comma; an empty list yields an empty string.
		if(sb.length() > 0)
			sb.deleteCharAt(sb.length()-1);
		return sb.toString();
	}
}
