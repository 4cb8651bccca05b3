/*
 * Holds a map's frames and attributes in two public arrays.
 */
package unnamed;

public final class MapData
{
  public Frame[] frames;
  public Attribute[] attributes;
}
