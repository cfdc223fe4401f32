/*
 * Holds a chapter's name and index, and logs each one created.
 */
package pl.evrelia.mbook;

public class Chapter {
	public int index;
	public String name;
	public Chapter(String name, int index) {
		this.name = name;
		this.index = index;
		Utils.log("Chapter "+name+"  "+index);
	}
	
	
	
}
