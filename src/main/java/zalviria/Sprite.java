package zalviria;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds one image plus a draw offset. update does nothing here.
 */
public class Sprite
{       
    public short offsetX = 0;
    public short offsetY = 0;
    public int posX = 0;
    public int posY = 0;
    
    public byte data[];
    
    public Image image;
    
    public Sprite()
    {
        image = null;
    }
    
    public void update()
    {
        
    }
    
    public void draw(Graphics g)
    {
        // Anchor 0 is treated as TOP|LEFT, so the image's top-left corner lands at position plus
        // offset. Drawing before loadImage has succeeded passes a null image, which drawImage
        // rejects.
        g.drawImage(image,  posX + offsetX, posY + offsetY, 0);    
    }
    
    // Loads the image from the /zalviria/ resource folder; failures leave the image unchanged
    public void loadImage(String path)
    {  
        try
        {
            // The path is appended after "/zalviria/", so callers pass it without a leading slash.
            image = Image.createImage("/zalviria/" + path);
        }
        catch (Exception e)
        {
        }
    }

    public void setPosition(int x,int y)
    {
        posX = x;
        posY = y;
    }
}
