/*
 * Holds one interactive element of a page: its id, a type string such as "_link" or "_movie", its
 * frames, its icon and its content items. MBookActivity.OnPageActivityClicked reads the type and
 * content list to decide what a tap does. All fields stay mutable through the setters, which the
 * constructor also uses.
 */
package pl.evrelia.mbook;

import java.util.List;

public class PageActivity {

  private String id;
  private String type;
  private List<PageFrame> frameList;
  private PageIcon icon;
  private List<PageContent> contentList;
  
  public PageActivity(String id, String type, List<PageFrame> frameList, PageIcon icon, List<PageContent> contentList) {
	  // Logs every argument when the element is built; a null frame list is logged with length 0
	  // instead of failing.
	  Utils.log(new StringBuilder()
	    .append("PageActivity id:").append(id)
		  .append(" type:").append(type)
		  .append(" framelist:").append(frameList)
		  .append(" frameList.length:").append(frameList!=null?frameList.size():0)
		  .append(" icon:").append(icon)
		  .append(" contentList:").append(contentList).toString());
   this.setId(id);
   this.setType(type);
   this.setFrameList(frameList);
   this.setIcon(icon);
   this.setContentList(contentList);
  }

  public void setType(String type) {
    this.type = type;
  }

  public String getType() {
    return type;
  }

  public void setFrameList(List<PageFrame> frameList) {
    this.frameList = frameList;
  }

  public List<PageFrame> getFrameList() {
    return frameList;
  }

  public void setContentList(List<PageContent> contentList) {
    this.contentList = contentList;
  }

  public List<PageContent> getContentList() {
    return contentList;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getId() {
    return id;
  }

  public void setIcon(PageIcon icon) {
    this.icon = icon;
  }

  public PageIcon getIcon() {
    return icon;
  }
}
