/*
 * Maps a page id string to its index.
 */
package pl.evrelia.mbook;

public class PageIdIndex {

  String pageId;
  int index;

  public PageIdIndex(String pageId, int index) {
    this.pageId = pageId;
    this.index = index;
  }

  public String getPageId() {
    return pageId;
  }

  /**
   * Keeps only the digits of the id, so "page-12" gives 12. A null id, an id with no digits or a
   * number too large for an int is caught, and 0 is returned.
   */
  public int getPageIdInt() {
    int ret = 0;
    try {
      ret =  Integer.parseInt(pageId.replaceAll("\\D+", ""));
    } catch (Exception e) {
      e.printStackTrace();
    }
    return ret;
  }

  public int getIndex() {
    return index;
  }
}
