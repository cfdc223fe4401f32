/*
 * Callbacks a web call uses to deliver its result, error, cancellation or progress counts.
 */
package pl.evrelia.mbook.auth;

public interface WebServiceResponseListener {
	
	public void onWebServiceResponse(Object response,Object source) throws Exception;
	public void onWebServiceError(String error,Object source);
	public void onWebServiceCancel(Object source);
	public void onWebServiceUpdateProgress(long downloaded,long total);

}
