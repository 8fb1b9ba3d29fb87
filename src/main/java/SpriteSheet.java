/*
 * Draws one cell of an image laid out as a grid of equal frames. The constructor counts the whole
 * frames that fit across and down, and setFrame wraps an index into that count. paint clips to one
 * frame's rectangle at the set position and shifts the whole image so that only the chosen cell
 * shows through.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//*** SPRITESHEET CLASS
//*** frames are laid out in a grid; units use one frame per facing direction
public class SpriteSheet {

    private int offsetX;
    private int offsetY;
    private boolean visible = true;
    public int frameWidth;
    public int frameHeight;
    public int columns;
    public int rows;
    public int frameCount;
    private int frame;
    private Image image;

    //------------------------------------------------------------------------------------------
    // init variables
    //------------------------------------------------------------------------------------------
    SpriteSheet(Image img, int width, int height) {
        frameWidth = width;
        frameHeight = height;
        // Integer division drops partial cells; an image narrower or shorter than a frame still
        // counts as one column or row, so frameCount is never zero for the modulo in setFrame.
        columns = img.getWidth() / width;
        if (columns < 1) {
            columns = 1;
        }
        rows = img.getHeight() / height;
        if (rows < 1) {
            rows = 1;
        }
        frameCount = columns * rows;
        image = img;
    }

    //------------------------------------------------------------------------------------------
    // set current frame
    //------------------------------------------------------------------------------------------
    void setFrame(int sequenceNumber) {
        // Example: with 6 frames, index 7 selects frame 1.
        frame = sequenceNumber % frameCount;
    }

    //------------------------------------------------------------------------------------------
    // set placing position
    //------------------------------------------------------------------------------------------
    void setPosition(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    //------------------------------------------------------------------------------------------
    // visible/invisible
    //------------------------------------------------------------------------------------------
    void setVisible(boolean imageVisibility) {
        visible = imageVisibility;
    }

    //------------------------------------------------------------------------------------------
    // placing in canvas
    //------------------------------------------------------------------------------------------
    void paint(Graphics g) {
        if (visible) {
            if (image == null) {
                return;
            }
            // Example: with 3 columns, frame 4 is column 1, row 1, so the image is drawn one
            // frameWidth left and one frameHeight up of the position.
            int x = frame % columns;
            int y = (frame / columns) % rows;
            g.setClip(offsetX, offsetY, frameWidth, frameHeight);
            g.drawImage(image, offsetX - x * frameWidth, offsetY - y * frameHeight, Graphics.TOP | Graphics.LEFT);
            // Restores the clip to a fixed 96 by 65 area after drawing.
            g.setClip(0, 0, 96, 65);
        }
    }
}
