/*
 * Shows one bookshelf row bound to a local book, a remote book, or both. init fills in the texts
 * and thumbnail and chooses which buttons are visible. onClick turns taps into download, remove or
 * show requests for the listener. init must run after inflation and before any tap, since it finds
 * the child views and sets the listener.
 */
package pl.evrelia.mbook;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import pl.evrelia.mbook.macmillan.R;

public class BookShelfItemView extends RelativeLayout implements View.OnClickListener{

	private RemoteBook remoteBook;
	private LocalBook localBook;
	private View downloadButton;
	private View updateButton;
	private View deleteButton;
	private BookShelfItemListener listener;
	

	

	public BookShelfItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public BookShelfItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BookShelfItemView(Context context) {
		super(context);
	}

	/**
	 * Visibility rules: with a remote book only, just download shows and the row is dimmed. If the
	 * local copy is older than the remote version, update and delete show. If the local copy is
	 * current, only delete shows. With a local book only, only delete shows. When a remote book
	 * exists, its title, description and thumbnail are used. With both null, only the click
	 * listeners are set.
	 */
	public void init(LocalBook localBook, RemoteBook remoteBook,BookShelfItemListener listener){
		
		this.listener = listener;
		this.remoteBook = remoteBook;
		this.localBook = localBook;
		
		Utils.log("BookShelfItemView init "+remoteBook +"   "+localBook);
		
		ImageView imageView = (ImageView)findViewById(R.id.imageView);
		TextView titleTextView = (TextView)findViewById(R.id.titleTextView);
		TextView descriptionTextView = (TextView)findViewById(R.id.descriptionTextView);
		downloadButton = findViewById(R.id.downloadButton);
		downloadButton.setOnClickListener(this);
		updateButton= findViewById(R.id.updateButton);
		updateButton.setOnClickListener(this);
		deleteButton= findViewById(R.id.deleteButton);
		deleteButton.setOnClickListener(this);
		
		
		
		if(remoteBook!=null){
		   try{
			imageView.setBackgroundDrawable(Utils.getBitmapDrawableFromLocalFiles(remoteBook.getThumbnailUrl(),getContext()));
		   }catch(Exception e){
			   e.printStackTrace();
		   }
		   titleTextView.setText(remoteBook.getTitle());
		   descriptionTextView.setText(remoteBook.getDescription());
		   
 		   if(localBook==null){
			   downloadButton.setVisibility(View.VISIBLE);
			   updateButton.setVisibility(View.GONE);
			   deleteButton.setVisibility(View.GONE);
			   // dim items that are not downloaded yet
			   AlphaAnimation alpha = new AlphaAnimation(0.6F, 0.6F);    
			   alpha.setDuration(0); 
			   alpha.setFillAfter(true); 
			   this.startAnimation(alpha);
		   }else if(localBook!=null && localBook.isOlderThan(remoteBook.getVersion())){
			   downloadButton.setVisibility(View.GONE);
			   updateButton.setVisibility(View.VISIBLE);
			   deleteButton.setVisibility(View.VISIBLE);
		   }else{
			   downloadButton.setVisibility(View.GONE);
			   updateButton.setVisibility(View.GONE);
			   deleteButton.setVisibility(View.VISIBLE);
		   }
		}else if(localBook!=null){
			try{
				imageView.setBackgroundDrawable(localBook.getThumbnail());
			}catch(Exception e){
				e.printStackTrace();
			}
			titleTextView.setText(localBook.getTitle());
			descriptionTextView.setText(localBook.getDescription());
			downloadButton.setVisibility(View.GONE);
			updateButton.setVisibility(View.GONE);
			deleteButton.setVisibility(View.VISIBLE);
			
		}
		

		setOnClickListener(this);
	}

	public LocalBook getLocalBook() {
		return localBook;
	}
	
	public RemoteBook getRemoteBook() {
		return remoteBook;
	}
	
	@Override
	public void onClick(View v) {
		// The check for a tap without a local book must come before the plain tap check, so such a
		// row downloads instead of opening. Update and download send the same action.
		if(v == downloadButton || v == updateButton ||(v==this && localBook==null)){
			listener.action(BookShelfItemListener.ACTION.download,this);
		}else if(v == deleteButton){
			listener.action(BookShelfItemListener.ACTION.remove,this);
		}else if(v == this){
			listener.action(BookShelfItemListener.ACTION.show,this);
		}
	}
	
}
