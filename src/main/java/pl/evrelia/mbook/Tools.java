/*
 * Builds the book's in-memory model from XML assets: getBookContent reads structure.xml into
 * numbered BookPage entries, and getActivities reads one page's interactions file into
 * PageActivity objects. In getActivities, contents, icons and frames are each parsed into id-keyed
 * maps first, and activities are then assembled by looking their references up in those maps, so
 * the parse order matters. Both methods log parser and I/O failures and return what they have: an
 * empty or partly filled list, or null book content. getDIPPixles scales a dip value by the
 * display density.
 */
package pl.evrelia.mbook;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import pl.evrelia.mbook.task.view.Utils;

public class Tools {
	
	/**
	 * Only direct children of the first Intersections element are read, and the order of the
	 * passes is what lets later lookups succeed.
	 */
	public static List<PageActivity> getActivities(Context context, String interactionsPath){
		Log.d("Tools", String.format("Getting activities from: %1$s",interactionsPath));
		// A list is always returned, possibly empty, so callers never get null from this method.
		List<PageActivity> result = Collections.synchronizedList(new ArrayList<PageActivity>());
		
		// A page whose structure entry had no interactionsPath yields no activities.
		if(interactionsPath == null) return result;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputStream is = Utils.getAsset(context, interactionsPath);
			Document doc = db.parse(is);
			is.close();
			doc.getDocumentElement().normalize();
			//contents
			Map<String, PageContent> pageContents = Collections.synchronizedMap(new LinkedHashMap<String, PageContent>());
			//icons
			Map<String, PageIcon> pageIcons = Collections.synchronizedMap(new LinkedHashMap<String, PageIcon>());
			//frames
			Map<String, PageFrame> pageFrames = Collections.synchronizedMap(new LinkedHashMap<String, PageFrame>());
			
			// Only the first Intersections element is used; without one the method returns the
			// empty list.
			NodeList interactions = doc.getElementsByTagName("Intersections");
			if(interactions.getLength()>0){
				Element el = (Element)interactions.item(0);
				
				NodeList contents = el.getElementsByTagName("Content");
				for (int i = 0; i < contents.getLength(); i++) {
					try{
						Node content = contents.item(i);
						// getElementsByTagName matches all descendants, so this check skips
						// Content elements nested inside an Activity, which are id references and
						// not definitions.
						if(content.getParentNode().equals(el)){
							String id = content.getAttributes().getNamedItem("id").getNodeValue();
							String type = content.getAttributes().getNamedItem("type").getNodeValue();
							String path = content.getAttributes().getNamedItem("path").getNodeValue();
							// Stays empty when no Title child exists; only the first Title's text
							// is taken.
							String title = "";
							NodeList children = content.getChildNodes();
							for(int j=0;j<children.getLength();j++){
								Node child = children.item(j);
								if(child.getNodeName().equals("Title")){
									title = child.getFirstChild().getNodeValue();
									break;
								}
							}
								PageContent pageContent = new PageContent(id, type, path, title);
								// A later Content with the same id replaces the earlier one, while
								// the LinkedHashMap keeps the first insertion position.
								pageContents.put(id, pageContent);
						}
					}catch(Exception e){
						e.printStackTrace();
					}
				}
				
				// Unlike the Content loop, icon, frame and activity elements have no per-element
				// catch, so a missing required attribute or a non-numeric value propagates out of
				// the method, because only SAX, IO and parser configuration exceptions are caught.
				NodeList icons = el.getElementsByTagName("Icon");
				for (int i = 0; i < icons.getLength(); i++) {
					Node icon = icons.item(i);
					if(icon.getParentNode().equals(el)){
						String id = icon.getAttributes().getNamedItem("id").getNodeValue();
						String type = icon.getAttributes().getNamedItem("type").getNodeValue();
						Node yNode = icon.getAttributes().getNamedItem("y");
						// y is optional and defaults to 0; position is required.
						int y = 0;
						if(yNode!=null){
							y = Integer.parseInt(yNode.getNodeValue());
						}
						int position = Integer.parseInt(icon.getAttributes().getNamedItem("position").getNodeValue());
						PageIcon pageIcon = new PageIcon(id, type, y, position);
						pageIcons.put(id, pageIcon);
					}
				}
				
				NodeList frames = el.getElementsByTagName("Frame");
				for (int i = 0; i < frames.getLength(); i++) {
					Node frame = frames.item(i);
					if(frame.getParentNode().equals(el)){
						String id = frame.getAttributes().getNamedItem("id").getNodeValue();
						// The reference is optional; an id not found among the parsed contents
						// also leaves firstContent null.
						Node firstContentNode = frame.getAttributes().getNamedItem("first_content_ref");
						PageContent firstContent = null;
						if(firstContentNode!=null){
							String firstContentId = firstContentNode.getNodeValue();
							firstContent = pageContents.get(firstContentId);
						}
						int x = Integer.parseInt(frame.getAttributes().getNamedItem("x").getNodeValue());
						int y = Integer.parseInt(frame.getAttributes().getNamedItem("y").getNodeValue());
						int width = Integer.parseInt(frame.getAttributes().getNamedItem("width").getNodeValue());
						int height = Integer.parseInt(frame.getAttributes().getNamedItem("height").getNodeValue());
						// color is optional and passed on as null when absent.
						String colorValue = null;
						Node color = frame.getAttributes().getNamedItem("color");
						if(color!=null){
							colorValue = color.getNodeValue();
						}
						PageFrame pageFrame = new PageFrame(id, firstContent, x, y, width, height, colorValue);
						pageFrames.put(id, pageFrame);
					}
				}
				
				NodeList activities = el.getElementsByTagName("Activity");
				for (int i = 0; i < activities.getLength(); i++) {
					Node activity = activities.item(i);
					if(activity.getParentNode().equals(el)){
						String id = activity.getAttributes().getNamedItem("id").getNodeValue();
						String type = activity.getAttributes().getNamedItem("type").getNodeValue();
						Node frameRefNode = activity.getAttributes().getNamedItem("frame_ref");
						List<PageFrame> frameList = new ArrayList<PageFrame>();
						if(frameRefNode!=null){
							String frameRef = frameRefNode.getNodeValue();
							// A value such as "f1;f2" gives two lookups in document order; ids
							// that match no parsed frame are dropped silently.
							String[] frameRefs = frameRef.split(";");
							for(int f=0;f<frameRefs.length;f++){
								PageFrame frame = pageFrames.get(frameRefs[f]);
								if(frame!=null){
									frameList.add(frame);
								}
							}
						}
							Node iconRefNode = activity.getAttributes().getNamedItem("icon_ref");
							PageIcon icon = null;
							if(iconRefNode!=null){
								String iconRef = iconRefNode.getNodeValue();
								// An unknown icon_ref gives a null icon, the same as when the
								// attribute is absent.
								icon = pageIcons.get(iconRef);
							}
								ArrayList<PageContent> contentList = new ArrayList<PageContent>();
								NodeList children = activity.getChildNodes();
								for(int j=0;j<children.getLength();j++){
									Node child = children.item(j);
									if(child.getNodeName().equals("Content")){
										// Each nested Content holds a content id as its text; ids
										// missing from pageContents are skipped.
										String contentId = child.getFirstChild().getNodeValue();
										PageContent content = pageContents.get(contentId);
										if(content!=null){
											contentList.add(content);
										}
									}
								}
								PageActivity pageActivity = new PageActivity(id, type, frameList, icon, contentList);
								// Activities are added in document order.
								result.add(pageActivity);
					}
				}
				
			}
		}catch(SAXException e){
			e.printStackTrace();
		}catch(IOException e){
			e.printStackTrace();
		}catch(ParserConfigurationException e){
			e.printStackTrace();
		}
		
		
		return result;
	}
	
	/**
	 * Reads structure.xml and returns null if it has no content element or parsing fails. Pages
	 * are keyed by their number attribute, so two pages with the same number keep only the last
	 * one.
	 */
	public static BookContent getBookContent(Context context) {
		BookContent bookContent = null;
		Log.d("Tools", String.format("Loading book content."));
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputStream is = Utils.getAsset(context, "structure.xml");
			Document doc = db.parse(is);
			is.close();
			doc.getDocumentElement().normalize();
			NodeList contents = doc.getElementsByTagName("content");
			if(contents.getLength()>0){
				Element el = (Element)contents.item(0);
				NodeList page_sizes = el.getElementsByTagName("page_size");
				int width = 0;
				int height = 0;
				// Width and height stay 0 when there is no page_size element.
				if(page_sizes.getLength()>0){
					Node page_size = page_sizes.item(0);
					width = Integer.parseInt(page_size.getAttributes().getNamedItem("width").getNodeValue());
					height = Integer.parseInt(page_size.getAttributes().getNamedItem("height").getNodeValue());
				}
				
				Map<Integer, BookPage> bookPages = Collections.synchronizedMap(new LinkedHashMap<Integer, BookPage>());
				int minNumber = Integer.MAX_VALUE;
				int maxNumber = Integer.MIN_VALUE;
				NodeList spreads = el.getElementsByTagName("spread");
				boolean firstSpreadHack = false;
				
				
				for (int i = 0; i < spreads.getLength(); i++) {
					Element spread = (Element)spreads.item(i);
					NodeList pages = spread.getElementsByTagName("page");
					// Set only when the very first spread holds exactly one page.
					if(i==0 && pages.getLength()==1){
						firstSpreadHack = true;
						Utils.log("Tools ---firstSpreadHack:"+firstSpreadHack);
					}
					for (int j = 0; j < pages.getLength(); j++) {
						Node page = pages.item(j);
						// id and number are required on every page and must parse as integers.
						int id = Integer.parseInt(page.getAttributes().getNamedItem("id").getNodeValue());
						int number = Integer.parseInt(page.getAttributes().getNamedItem("number").getNodeValue());
						NodeList pagePaths = ((Element)page).getElementsByTagName("pagePath");
						String pagePath = null;
						if(pagePaths.getLength()>0){
							pagePath = pagePaths.item(0).getFirstChild().getNodeValue();
						}else{
							Utils.log("Tools !!!!NO pagePath:!!!!");
						}
						NodeList interactionsPaths = ((Element)page).getElementsByTagName("interactionsPath");
						String interactionsPath = null;
						if(interactionsPaths.getLength()>0){
							interactionsPath = interactionsPaths.item(0).getFirstChild().getNodeValue();
						}else{
							Utils.log("Tools !!!!NO interactionsPath:!!!!");
						}
						
						
						BookPage bookPage = new BookPage(id, number, pagePath, interactionsPath);
						bookPages.put(number, bookPage);
						if(number<minNumber){
							minNumber = number;
						}
						if(number>maxNumber){
							maxNumber = number;
						}
					}
				}
				// A blank page with no paths is put one number below the lowest, so the single
				// first page gets a partner. For pages 1 to 5 this adds page 0, giving min 0, max
				// 5, a pageCount of 6 and a map size of 6. Its id is the current time in
				// milliseconds cast to int.
				if(firstSpreadHack){
					minNumber--;
					BookPage bookPage = new BookPage((int) System.currentTimeMillis(), minNumber, null, null);
					bookPages.put(minNumber, bookPage);
				}
				// This check only logs. With no pages, MIN_VALUE - MAX_VALUE wraps to 1, so pageCount is
				// 2, and the content is still built with min above max.
				int pageCount= maxNumber - minNumber + 1;
				if(pageCount!=bookPages.size()){
					Log.d("Tools", "Loaded book content inconsistent!");
				}
				bookContent = new BookContent(bookPages, minNumber, maxNumber, width, height, firstSpreadHack);
			}
			
		}catch(SAXException e){
			e.printStackTrace();
		}catch(IOException e){
			e.printStackTrace();
		}catch(ParserConfigurationException e){
			e.printStackTrace();
		}
		return bookContent;
	}
	
	//convert dips to pixels
	public static int getDIPPixles(Context c, float input){
		// Adding 0.5 before the int cast rounds non-negative results to the nearest pixel: density
		// 1.5 and input 3 give 4.5 + 0.5 = 5.0, so 5.
		return (int) (c.getResources().getDisplayMetrics().density * input + 0.5);
	}
}
