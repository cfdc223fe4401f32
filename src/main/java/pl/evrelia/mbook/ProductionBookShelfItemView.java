/*
 * A bookshelf row that shows one BookEntry's cover, title and description and forwards clicks to a
 * ProductionBookShelfItemListener. init must run after the layout's children exist, since it looks
 * them up by id. It must also run before any click, because onClick uses the listener and entry
 * init stores. Each of the download, update and delete buttons is shown only when the entry allows
 * its action. Entries not stored locally get part of the row dimmed.
 */
package pl.evrelia.mbook;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import pl.evrelia.mbook.auth.BookEntry;
import pl.evrelia.mbook.macmillan.R;

public class ProductionBookShelfItemView extends RelativeLayout implements View.OnClickListener {

	private ProductionBookShelfItemListener listener;
	private BookEntry bookEntry;
	private View downloadButton;
	private View updateButton;
	private View deleteButton;
	
	
	public ProductionBookShelfItemView(Context context) {
		super(context);
	}
	
	
	public ProductionBookShelfItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	
	public ProductionBookShelfItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	
	/**
	 * Binds the entry's data, shows or hides each button, and registers this view as click handler
	 * for the buttons and for itself.
	 */
	public void init(BookEntry bookEntry, ProductionBookShelfItemListener listener) {
	
		this.listener = listener;
		this.bookEntry = bookEntry;
		
		Utils.log("BookShelfItemView BookShelfItemView init "+bookEntry);

		
		ImageView imageView = (ImageView)this.findViewById(R.id.imageView);
		TextView titleTextView = (TextView)this.findViewById(R.id.titleTextView);
		TextView descriptionTextView = (TextView)this.findViewById(R.id.descriptionTextView);
		this.downloadButton = this.findViewById(R.id.downloadButton);
		downloadButton.setOnClickListener(this);
		this.updateButton = this.findViewById(R.id.updateButton);
		updateButton.setOnClickListener(this);
		this.deleteButton = this.findViewById(R.id.deleteButton);
		deleteButton.setOnClickListener(this);
		
		byte[] data = bookEntry.getImgData();
		// The cover comes from the entry's raw image bytes decoded with BitmapFactory.
		imageView.setBackgroundDrawable(new BitmapDrawable(BitmapFactory.decodeByteArray(data, 0, data.length)));
		
		titleTextView.setText(bookEntry.getTitle()); 
		descriptionTextView.setText(bookEntry.getDescription());
		
		downloadButton.setVisibility(bookEntry.canBeDownloaded() ? View.VISIBLE : View.GONE);
		updateButton.setVisibility(bookEntry.canBeUpdated() ? View.VISIBLE : View.GONE);
		deleteButton.setVisibility(bookEntry.isAvailableLocaly() ? View.VISIBLE : View.GONE);
		
		this.setOnClickListener(this);
		
		// Dims only the alphaContent child to half opacity, holding it with a zero-length
		// animation, to mark books not on the device.
		if (!bookEntry.isAvailableLocaly()) {
			AlphaAnimation alpha = new AlphaAnimation(0.5F, 0.5F);
			alpha.setDuration(0); // Make animation instant
			alpha.setFillAfter(true); // Tell it to persist after the animation ends 
			View alphaViewPortion = findViewById(R.id.alphaContent);
			alphaViewPortion.startAnimation(alpha);
		} 
	}


	public BookEntry getBookEntry() {
		return this.bookEntry;
	}
	
	
	
	/**
	 * The update button also reports download. Tapping the row itself reports download for a book
	 * not stored locally and show for one that is; the delete button reports remove.
	 */
	public void onClick(View v) {
		if (v == downloadButton || v == updateButton || ( v == this && !bookEntry.isAvailableLocaly() )) {
			listener.action(ProductionBookShelfItemListener.ACTION.download, this);	
		} else if (v == deleteButton) {
			listener.action(ProductionBookShelfItemListener.ACTION.remove, this);	
		} else if (v == this) {
			listener.action(ProductionBookShelfItemListener.ACTION.show, this);
		}
	}
}
