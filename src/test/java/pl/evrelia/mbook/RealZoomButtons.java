package pl.evrelia.mbook;

import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implements;

/**
 * Replaces Robolectric's shadow of ZoomButtonsController, which skips the constructor and leaves
 * the controls null, so the framework's own controller runs in tests that open the reader.
 */
@Implements(ZoomButtonsController.class)
public class RealZoomButtons
{
}
