/*
 * Caches page image tiles decoded from assets, keyed by column, row and zoom level, and evicts the
 * least recently used ones. The calls work per frame: beginFrame advances a frame counter, each
 * getTile stamps the tile it returns with that counter, and endFrame drops the oldest-stamped
 * tiles until at most capacity remain. Changing the tile group empties the cache.
 */
package pl.evrelia.mbook;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;

import pl.evrelia.mbook.task.view.Utils;

public class TileManager {

	public TileManager(Context context, int cols, int rows, String tileGroup, int capacity) {
		this.context = context;
		this.tileGroup = tileGroup;
		this.capacity = capacity;
		tiles = new LinkedList<Tile>();
	}

	public Bitmap getTile(int x, int y, int zoomLevel) {
		boolean createTile = false;
		Tile tile = new Tile(x, y, zoomLevel);
		// This is a linear search using Tile.equals, which ignores bitmap and frame, so a fresh
		// probe finds a cached tile.
		int idx = tiles.indexOf(tile);
		if (idx >= 0) {
			tile = tiles.get(idx);	
		} else {

			createTile = true;
		}
		
		if (createTile) {
			int zoomLevelIndex = 0;
			// Zoom 8, 4, 2 and 1 map to indices 0 to 3, and any other value keeps index 0.
			switch (zoomLevel) {
			case 8:
				zoomLevelIndex = 0;
				break;
			case 4:
				zoomLevelIndex = 1;
				break;
			case 2:
				zoomLevelIndex = 2;
				break;
			case 1:
				zoomLevelIndex = 3;
				break;
			}
			try {
				// For example, group "g", zoom 2, x 3 and y 5 give "pages/g/2-3-5.jpg", which is
				// looked up as "pages_g_2-3-5.jpg".
				String fileName = String.format("pages/%1$s/%2$d-%3$d-%4$d.jpg", tileGroup, zoomLevelIndex, x, y);
				InputStream is = Utils.getAsset(context, fileName.replace('/', '_'));
				Bitmap bitmap = BitmapFactory.decodeStream(is);
				tile.setBitmap(bitmap);
				is.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The tile is added even if loading failed, so a missing bitmap is not retried until
			// eviction or setTileGroup.
			tiles.add(tile);
		}
		tile.setFrameId(frameId);
		
		return tile.getBitmap();
	}


	public void beginFrame() {
		frameId++;
	}


	public void endFrame() {
		// najdawniej używane kafelki są usuwane, dopóki nie zmieścimy się w limicie
		Collections.sort(tiles, new TileComparator());
		Iterator<Tile> i = tiles.iterator();
		// With capacity 2, stamps 3, 5, 5 and 6 lose the 3 and the first 5.
		while (i.hasNext() && tiles.size() > capacity) {
			i.next();
			i.remove();
		}
	}


	public String getTileGroup() {
		return tileGroup;
	}
	
	
	public void setTileGroup(String tileGroup) {
		this.tileGroup = tileGroup;		
		tiles.clear();
	}
	

	private class Tile {
		private int x;
		private int y;
		private int zoomLevel;
		private Bitmap bitmap;
		private int frameId;

		public Tile(int x, int y, int zoomLevel) {
			this.x = x;
			this.y = y;
			this.zoomLevel = zoomLevel;
			this.bitmap = null;
			this.frameId = 0;
		}


		public void setBitmap(Bitmap bitmap) {
			this.bitmap = bitmap;
		}


		public Bitmap getBitmap() {
			return bitmap;
		}


		public boolean equals(Object o) {
			boolean equals = false;
			if (o instanceof Tile) {
				Tile other = (Tile)o;
				equals = x == other.x && y == other.y && zoomLevel == other.zoomLevel;
			} else {
				equals = super.equals(o);
			}
			
			return equals;
		}


		public int getFrameId() {
			return frameId;
		}


		public void setFrameId(int frameId) {
			this.frameId = frameId;
		}
	}
	
	private class TileComparator implements Comparator<Tile> {
		@Override
		public int compare(Tile t1, Tile t2) {
			return t1.getFrameId() > t2.getFrameId() ? 1 : t1.getFrameId() < t2.getFrameId() ? -1 : 0;
		}
		
	}


	private int capacity;
	private LinkedList<Tile> tiles;
	private Context context;
	private String tileGroup;
	private int frameId = 0;
}
