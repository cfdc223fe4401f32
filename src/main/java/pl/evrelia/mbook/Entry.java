/*
 * Plain data holder pairing a name with integer start and size.
 */
package pl.evrelia.mbook;

public class Entry {
     public String name;
     public int start;
     public int size;
}
