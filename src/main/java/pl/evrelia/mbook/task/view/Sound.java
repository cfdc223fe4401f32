/*
 * Plays the node's audio asset with a MediaPlayer, driven by play, pause and stop buttons that
 * report to onClick. Starting one Sound stops every other Sound the node lists, so only one plays
 * at a time. While a player exists, run polls position over duration every DELAY ms and pushes
 * that fraction into the node's progress node. Play and pause buttons swap visibility through
 * handler posts.
 */
package pl.evrelia.mbook.task.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.View;

import java.io.FileDescriptor;
import java.io.IOException;

import pl.evrelia.mbook.task.node.ButtonNode;
import pl.evrelia.mbook.task.node.SoundNode;

public class Sound extends BaseView<SoundNode>
	implements View.OnClickListener,	Runnable
{
	private final static long DELAY = 1000;
	private MediaPlayer mp;
	private double progress=0.0;
	/**
	 * Bound to the thread that built the view, so posted button changes and progress polls run
	 * there even when MediaPlayer callbacks trigger them.
	 */
	Handler handler = new Handler();

	public Sound(Context context, SoundNode node) throws IOException {
		super(context, node);
		setBackgroundDrawable(Utils.getBitmapDrawableFromAsset(node.getBackgroundPath(),context,false));
	}

	@Override public void clean(){
		if(mp!=null){
			try{
				if(mp.isPlaying())
					mp.stop();
			}
			catch(Exception e){};
			
			try{
				mp.release();
			}
			catch(Exception e){};
			mp=null;
			progress=0;
		}
		
		this.setBackgroundDrawable(null);
		this.setOnClickListener(null);
		removeNode();
		removeAllViews();
	}

	
	public void onClick(View v){
		if(v instanceof Button){			
			pl.evrelia.mbook.task.view.Button button = (pl.evrelia.mbook.task.view.Button) v;
			switch(button.getType()){
			case play:
				startPlayback();
				break;
			case pause:
				pausePlayback();
				break;
			case stop:
				stopPlayback();
				// One extra poll after stop pushes the reset progress of 0; the player is then
				// null, so run does not reschedule.
				handler.postDelayed(this, DELAY);	
				break;
			case script:
				showScript();
				break;
			case next:
				break;
			case prev:
				break;
			}

		}
	}
	
	@Override
	public void addView(View child){
		super.addView(child);
		if(child instanceof pl.evrelia.mbook.task.view.Button){
			final pl.evrelia.mbook.task.view.Button b = (pl.evrelia.mbook.task.view.Button) child; 
			// Pause starts hidden, so a newly built sound shows only play.
			if(b.getNode().getType()==ButtonNode.ButtonTypes.pause)
				handler.post(new Runnable() {
					public void run() {
						b.setVisibility(INVISIBLE);					
		}});
		}
	}

	private synchronized void startPlayback(){
		playSound(getNode().getPath());
	}

	private void pausePlayback(){
		pauseSound();
	}

	public void stopPlayback(){
		stopSound();
	}

	private void showScript(){
	}

	
	
	private void setPauseButton(){
		handler.post(new Runnable() {
			public void run() {
				try{
					getNode().getPlayButtonNode().getView().setVisibility(INVISIBLE);
					getNode().getPauseButtonNode().getView().setVisibility(VISIBLE);					
				}
				catch(Exception e){};
			}});
	}

	private void setPlayButton(){
		handler.post(new Runnable() {
			public void run() {
				try{
					getNode().getPlayButtonNode().getView().setVisibility(VISIBLE);
					getNode().getPauseButtonNode().getView().setVisibility(INVISIBLE);			
				}
				catch(Exception e){};
			}});
	}
	
	/**
	 * Keeps the player, so the next playSound resumes from the paused position; polling keeps
	 * running meanwhile because mp stays non-null.
	 */
	public void pauseSound(){
		setPlayButton();
		if(mp!=null){
			try {
				if(mp.isPlaying())
					mp.pause();
			}
			catch(Exception e){};
		}
	}
	
	public void stopSound(){
		setPlayButton();
		if(mp!=null){
			try{
				if(mp.isPlaying())
					mp.stop();
			}
			catch(Exception e){};
			
			try{
				mp.release();
			}
			catch(Exception e){};
			mp=null;
			progress=0;
		}
	}

	public void playSound(String url){
		for(Sound s : this.getNode().getSounds()){
			if(s!=this)
				s.stopPlayback();
		}
		log("playSound "+url);
		// resume a paused player, otherwise start a new one
		if(mp!=null && mp.getCurrentPosition()>0){
			// Resuming needs no new poll, since run has kept rescheduling while mp existed; a
			// player still at position 0 is released and rebuilt instead.
			mp.start();
			setPauseButton();
		}
		else{
			try{
				if(mp!=null)
					mp.release();
				mp = new MediaPlayer();
				FileDescriptor afd = Utils.getAssetFileDescriptor(getContext(),Utils.resolvePath(url));
				mp.setDataSource(afd);
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){

					// The parameter shadows the field, hence Sound.this.mp; nulling it lets the
					// next play build a new player and ends polling.
					@Override
					public void onCompletion(MediaPlayer mp) {
						mp.release();
						setPlayButton();
						Sound.this.mp=null;
						progress=0.0;
					}});
				mp.setOnErrorListener(new MediaPlayer.OnErrorListener(){

					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						setPlayButton();
						Sound.this.mp=null;
						// Returning false makes MediaPlayer call the completion listener, which
						// then releases the player.
						return false;
					}});
				mp.prepare();
				mp.start();
				progress=0;
				handler.postDelayed(this, DELAY);
				setPauseButton();

			}
			catch(Exception e){e.printStackTrace();}
		}
	}

	@Override
	public void run() {
		try{
			// Example: 30000 ms into a 120000 ms track gives 0.25.
			if(mp!=null)
				progress = (double)mp.getCurrentPosition()/mp.getDuration();
		}
		catch(Exception e){};
		try {
			getNode().getProgressNode().setProgress(progress);
			if(mp!=null)
				handler.postDelayed(this, DELAY);
		}
		catch(Exception e){};		
	}
}
