/*
 * Loads help content from an XML asset whose path comes from SplashActivity: a title and the
 * ordered image paths of its pages. The constructor loads at once and stores whether it succeeded,
 * which isHelpAvailable reports; callers should check it before using the title or paths.
 */
package pl.evrelia.mbook;

import android.content.Context;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Help {

    private boolean helpAvailable = false;
    private String title;
    ArrayList<String> imagePaths;

    public Help(Context c)
    {
        // With no help path nothing is loaded, so helpAvailable stays false and imagePaths stays
        // null.
        if (SplashActivity.getHelpFilePath() != null)
        {
            helpAvailable = loadFromXML(SplashActivity.getHelpFilePath(), c);
        }
    }

    public boolean loadFromXML(String path, Context c)
    {
        // Reset before parsing, so a failure part way leaves only the paths read before the error.
        imagePaths = new ArrayList<String>();
        boolean result = false;
        try {
            Element rootElement = Utils.openXMLAndGetRootElement(pl.evrelia.mbook.task.view.Utils.getAsset(c, path), "help");
            title = Utils.parseString(rootElement, "help", "title");

            NodeList nl = rootElement.getElementsByTagName("page");
            // Paths are added in document order, which is the order of the help pages.
            for (int i=0; i<nl.getLength(); i++)
            {
                Element e = (Element)nl.item(i);
                String pagePath = Utils.parseString(e, "page", "path");
                imagePaths.add(pagePath);
            }
            // Reached only when opening the asset and reading every page threw nothing.
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }


    public boolean isHelpAvailable()
    {
        return helpAvailable;
    }

    public String getTitle() {
        return title;
    }

    public ArrayList<String> getImagePaths() {
        return imagePaths;
    }
}
