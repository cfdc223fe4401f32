/*
 * Callback that CustomInputStream invokes after its close() closes the file.
 */
package pl.evrelia.mbook;

public interface CustomInputStreamListener
{
    public void closed();
}
