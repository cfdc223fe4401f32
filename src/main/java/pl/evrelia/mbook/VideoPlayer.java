/*
 * Full-screen activity that plays one audio or video asset named by its launching intent, after
 * the asset is copied to the cache and played from the returned URI. Finishing, a playback error,
 * a setup failure and the back key all lead to onBackPressed. In intro mode that opens
 * PageSelectionActivity, optionally clearing the task above it, and the media controller is never
 * shown.
 */
package pl.evrelia.mbook;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import pl.evrelia.mbook.macmillan.R;

public class VideoPlayer extends Activity implements MediaPlayer.OnCompletionListener {
	/**
	 * Read from the INTRO_MODE extra and checked by the controller, the overlay and onBackPressed.
	 */
	private boolean introMode;
	/**
	 * Only has an effect in intro mode, where it adds FLAG_ACTIVITY_CLEAR_TOP to the page
	 * selection intent.
	 */
	private boolean clearTop;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_player);
		ImageView audioIcon = (ImageView)findViewById(R.id.audioIcon);
		Bundle extras = getIntent().getExtras();
		// With no extras nothing is loaded or played, and both flags stay false.
		if (extras != null) {
			introMode = extras.getBoolean("INTRO_MODE", false);
			clearTop = extras.getBoolean("CLEAR_TOP", false);
			String videoUrl = extras.getString("VIDEO_URL");
			boolean isVideo = isVideo(extras);
			// The audio icon stays visible unless IS_VIDEO is true.
			if(isVideo)audioIcon.setVisibility(View.GONE);
			Utils.log("VideoPlayer :intro:"+introMode+" clearTop:"+clearTop+" isVideo:"+isVideo+" videoUrl:"+videoUrl);
			
			
			final VideoView player = ((VideoView) findViewById(R.id.videoPlayer));
			// controller stays hidden on its first show request and always in intro mode
			MediaController controller = new MediaController(this) {
				// One flag is shared by both show overloads, so only the first call from either is
				// swallowed; in intro mode it is never cleared.
				private boolean first = true;
				@Override
				public void show() {
					if (!introMode){
						if(first){
							first = false;
						}else{
							super.show(); 
						}
					}
				}
				@Override
				public void show(int timeout) {
					if (!introMode){
						if(first){
							first = false;
						}else{
							super.show(timeout); 
						}
					}
				}
			};
			if (introMode) {
				// In intro mode a tap anywhere on the overlay leaves the video just as the back
				// key does.
				View v = findViewById(R.id.clickOverlay);
				v.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
			                onBackPressed();
					}
				});
			}
			setMediaController(player, controller);
			player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					Utils.log("VideoPlayer On error "+what+" extra:"+extra);
					// Returning false makes MediaPlayer report completion, so an error also ends
					// up in onCompletion and leaves the screen.
					return false;
				}
			});
			try {
				setVideoPath(player, videoUrl);
				player.setOnCompletionListener(this);
				player.requestFocus();
				player.start();
			} catch (Exception e) {
				e.printStackTrace();
				// On any setup failure the cache entry for videoUrl is deleted, and the activity
				// exits through onCompletion(null), the same path as a normal finish.
				try {
					pl.evrelia.mbook.task.view.Utils.deleteCacheFile(this, videoUrl);
				} catch (Exception ee) {
					ee.printStackTrace();
				}
				onCompletion(null);
			}
		}
	}

	public boolean isVideo(Bundle extras) {
		// Bundle.getBoolean returns false when IS_VIDEO is absent, so content is treated as audio
		// by default.
		return extras.getBoolean("IS_VIDEO");
	}

	public void setMediaController(VideoView player, MediaController controller) {
		player.setMediaController(controller);
	}

	public void setVideoPath(VideoView player, String name) throws Exception {
		// Throws if copying the asset fails, which onCreate's catch handles.
		player.setVideoURI(pl.evrelia.mbook.task.view.Utils.copyAssetToCacheAndGetURI(this, name));
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		if (introMode) {
			Intent i = new Intent(this, PageSelectionActivity.class);
	        if (clearTop) {
	        	i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        }
	        startActivity(i);
		}
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is routed through onBackPressed so that intro mode still opens page
		// selection.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBackPressed();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
