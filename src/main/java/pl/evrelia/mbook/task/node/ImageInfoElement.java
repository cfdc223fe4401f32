/*
 * Plain holder for an image path and its width and height.
 */
package pl.evrelia.mbook.task.node;

public class ImageInfoElement {

    public String path;
    public double w;
    public double h;
    
}
