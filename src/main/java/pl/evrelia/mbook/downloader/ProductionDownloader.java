/*
 * Downloads one URL over HTTP on a thread that the constructor starts, writes the body into an
 * output stream supplied by a ProductionDownloaderListener, and reports progress, then either an
 * MD5 hex digest or an error. A non-zero startOffset resumes a partial file: it sends a Range
 * request and asks the listener for an appending stream. All instances share the static
 * oldConnectionType. A fresh download (offset 0) clears it, each run records the current
 * connection type, and a resume refuses to start if the type has changed since. stop() may be
 * called from another thread and ends the read loop after the current chunk.
 */
package pl.evrelia.mbook.downloader;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.DigestInputStream;
import java.security.MessageDigest;

import pl.evrelia.mbook.Connectivity;
import pl.evrelia.mbook.Utils;
import pl.evrelia.mbook.macmillan.R;

public class ProductionDownloader implements Runnable{
    
    /**
     * Connection type seen by the most recent run of any instance; 0 means none has been recorded
     * yet.
     */
    private static long  oldConnectionType;
    
    private Context context;
        
    private String url_;
    private ProductionDownloaderListener downloaderListener;
    
    private long startOffset;
    private long totalLength;

    /**
     * Cleared by stop() and checked after every write so the read loop can end early. It is
     * volatile because the caller's thread writes it and the download thread reads it.
     */
    private volatile boolean isRunning;
    
    private Thread thread;
    
    /**
     * Set by stop() before the thread is interrupted, so failures caused by the cancel are never
     * passed to onError.
     */
    private volatile boolean cancelled;
      
    public ProductionDownloader(Context context,
                                String url,
                                ProductionDownloaderListener downloaderListener,
	                            long startOffset,
	                            long totalLength){
        
        this.context = context;

        this.url_ = url;
        this.downloaderListener = downloaderListener;
        this.startOffset = startOffset;
        this.totalLength = totalLength;
        Utils.log("TotalLength:" + this.totalLength);
        // A new download forgets the previous connection type, so run() accepts whatever
        // connection is current.
        if(startOffset == 0)
        {
            oldConnectionType = 0;
            Utils.log("c setting oldConnectionType to:" + oldConnectionType);
        }
        isRunning = true;
        // The thread starts only after every field is assigned, so run() sees the final values.
        thread = new Thread(this);
        thread.start();
    }

    
    public void run(){

        InputStream inStream = null;
        OutputStream outStream = null;
        
        
        long totalSize=0;
        
        // A length known by the caller takes precedence over the server's Content-Length, which
        // for a 206 reply covers only the remaining bytes.
        if(this.totalLength > 0)
        {
        	totalSize = this.totalLength;
        	Utils.log("Got totalsize value - setting:" + totalSize);
        }
        
        try{

            /*check if conn type is ok!*/
            long connectionType  = Connectivity.getConnectionType(context);
            Utils.log("connectionType:" + connectionType + "   oldConnectionType:" + oldConnectionType);
            // Type 0 means no connection. Throwing IOException sends it down the path that offers
            // a resume.
            if(connectionType == 0){
                throw new IOException(context.getString(R.string.connectivity_error));
            } else if (this.startOffset > 0 && connectionType != oldConnectionType) {
                // A resume over a different connection type than the previous run is refused.
                throw new IOException(context.getString(R.string.connectivity_switched_error));
            }

            oldConnectionType = connectionType;
            Utils.log("setting oldConnectionType to:" + oldConnectionType);
            
            System.setProperty("http.keepAlive", "false");
            URL url = new URL(url_);
            Utils.log("URL:" + url.toString());
            HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
            HttpURLConnection.setFollowRedirects(false);
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoOutput(false);
            urlConnection.setDoInput(true);
            // For startOffset 1000 this sends "Range: bytes=1000-", asking for everything from
            // byte 1000 to the end.
            if(this.startOffset>0){
                urlConnection.addRequestProperty("Range", "bytes=" + this.startOffset + "-");
            }

            urlConnection.connect();

            // The digest sees only the bytes read in this run, so on a resume it does not cover
            // the first startOffset bytes.
            MessageDigest digest = MessageDigest.getInstance("MD5");

            //check http response code
            switch (urlConnection.getResponseCode()) {
                case HttpURLConnection.HTTP_OK:
                case HttpURLConnection.HTTP_PARTIAL:
                    //connection ok !
                    break;
                case HttpURLConnection.HTTP_NOT_FOUND:
                    throw new Exception("The element you are trying to download doesn't exist!");
                case HttpURLConnection.HTTP_SEE_OTHER:
                case HttpURLConnection.HTTP_MOVED_TEMP:
                // 307 is matched by number because HttpURLConnection has no named constant for it.
                case 307:
                    // Only this single hop is followed. The new request repeats the method, flags
                    // and Range header of the first one.
                    String newUrl = urlConnection.getHeaderField("Location");
	                urlConnection.disconnect();
	                urlConnection = (HttpURLConnection) new URL(newUrl).openConnection();
	                urlConnection.setRequestMethod("GET");
	                urlConnection.setDoOutput(false);
	                urlConnection.setDoInput(true);
	                if(this.startOffset>0){
	                    urlConnection.addRequestProperty("Range", "bytes=" + this.startOffset + "-");
	                }
	                urlConnection.connect();
                    break;
                default:
                    throw new Exception("Invalid server response: HTTP" + urlConnection.getResponseCode());
            }
            
            
            // a server that ignores Range sends the whole file, which then replaces the part kept
            if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK){
                // With the offset back at 0, the listener gets append=false and progress counts
                // from zero.
                this.startOffset = 0;
            }
              outStream = downloaderListener.getOutputStream(this.startOffset>0);

              inStream = new DigestInputStream(urlConnection.getInputStream(),digest);

              /*read the file content from webstream*/
              if(totalSize==0){
            	  // getContentLength returns -1 when the server sends no length, and that value is
            	  // then passed on as the progress maximum.
            	  totalSize = urlConnection.getContentLength();
              }
	              
            Utils.log("TOTAL SIZE: " + totalSize);
            // Progress includes the bytes already held, so a resume at 1000 reports 1000 plus each
            // chunk received.
            int totalDownloadedSize = (int)this.startOffset;
            int receivedBytesCount = 0;

            // 512 KiB read buffer. A read may return fewer bytes, and only receivedBytesCount of
            // them are written.
            byte[] buffer = new byte[1024*512];
          
            //read loop
            while((receivedBytesCount = inStream.read(buffer)) > -1)
            {
                Utils.log("red packet: " + receivedBytesCount);
                outStream.write(buffer, 0, receivedBytesCount);
                totalDownloadedSize += receivedBytesCount;
                downloaderListener.updateProgress(totalDownloadedSize, totalSize);
                // The cancel check follows the write, so the chunk just read is always written
                // before an abort.
                if(!isRunning) throw new InterruptedException(context.getString(R.string.download_abort_message));
            }
            
	        Utils.log("Download finished?: " + totalDownloadedSize);
	        // The digest is finalised only after the stream reports end of data.
	        downloaderListener.onCompleted(toHex(digest.digest()));

	     
        }catch (MalformedURLException e) {
            e.printStackTrace();
            if (!cancelled) {
                downloaderListener.onError("Malformed url! " + e.getMessage(), false, 0);
            }
        }catch(IOException e){
            e.printStackTrace();
            if(!cancelled){
                // I/O failures, including the two connectivity checks above, offer a resume and
                // pass totalSize as the resume offset.
                downloaderListener.onError(e.getMessage(), true, totalSize);
            }
        }catch(InterruptedException e){
            // Thrown by the loop after stop(). cancelled is normally already true by then, so
            // nothing is reported.
            if(!cancelled){
                downloaderListener.onError(e.getMessage(), false,0);
            }
        }
        catch(Exception e){
            e.printStackTrace();
            if(!cancelled){
                downloaderListener.onError("Exception! " + e.getMessage(), false,0);
            }
        }
        finally{

            // Either stream is still null if the failure came before it was opened; the empty
            // catch absorbs that case as well.
            try{outStream.close();}catch(Exception e){}
            try{inStream.close();}catch(Exception e){}


        }
    }


	/**
	 * Formats the bytes as unsigned upper-case hex, zero-padded to two digits per byte. For
	 * example, {0x0A, 0xFF} gives "0AFF", so a 16-byte MD5 always yields 32 characters.
	 */
	public static String toHex(byte[] bytes) {
	    BigInteger bi = new BigInteger(1, bytes);
	    return String.format("%0" + (bytes.length << 1) + "X", bi);
	}    
    
    
    
    /**
     * Marks the download as cancelled and notifies the listener on the calling thread, then stops
     * the loop and interrupts the thread. A socket read that is already blocked returns before the
     * loop sees isRunning.
     */
    public void stop(){
        cancelled = true;

        downloaderListener.onCancelled();
        
        try{
            if(thread != null){
                isRunning = false;
                thread.interrupt();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

   


}
