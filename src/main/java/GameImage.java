/*
 * Wraps a MIDP Image loaded from a resource path and caches its size. load returns 0 on success
 * and -1 when reading fails, leaving image, width and height as they were.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class GameImage {

  public Image image = null;

  public int width = 0;
  public int height = 0;

  public GameImage() {}
  
  public GameImage(String path) {
    load(path);
  }
  
  public int load(String path) {
    try {
        this.image = Image.createImage(path);
    } catch (IOException ex) {
        return -1;
    }
    this.width = this.image.getWidth();
    this.height = this.image.getHeight();
    return 0;
  }

  public int getWidth()
  {
    return this.width;
  }

  public int getHeight()
  {
    return this.height;
  }
}
