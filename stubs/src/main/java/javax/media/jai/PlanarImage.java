/*
 * Stand-in for JAI's javax.media.jai.PlanarImage, which no registry serves: a tiled
 * RenderedImage whose subclasses set the layout fields and supply getTile.
 */
package javax.media.jai;

import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.util.Hashtable;
import java.util.Vector;

public abstract class PlanarImage implements RenderedImage {

    protected int minX;
    protected int minY;
    protected int width;
    protected int height;
    protected int tileGridXOffset;
    protected int tileGridYOffset;
    protected int tileWidth;
    protected int tileHeight;
    protected SampleModel sampleModel;
    protected ColorModel colorModel;
    private Hashtable properties = new Hashtable();

    public PlanarImage() {
    }

    public abstract Raster getTile(int tileX, int tileY);

    /**
     * Always null, as this stub keeps no sources; JAI's PlanarImage returns the source images when
     * it has any.
     */
    public Vector getSources() {
        return null;
    }

    public Object getProperty(String name) {
        Object value = properties.get(name.toLowerCase());
        return value == null ? java.awt.Image.UndefinedProperty : value;
    }

    public void setProperty(String name, Object value) {
        properties.put(name.toLowerCase(), value);
    }

    public String[] getPropertyNames() {
        return (String[]) properties.keySet().toArray(new String[0]);
    }

    public ColorModel getColorModel() {
        return colorModel;
    }

    public SampleModel getSampleModel() {
        return sampleModel;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getMinX() {
        return minX;
    }

    public int getMinY() {
        return minY;
    }

    public int getNumXTiles() {
        return (minX + width - 1 - tileGridXOffset) / tileWidth
            - (minX - tileGridXOffset) / tileWidth + 1;
    }

    public int getNumYTiles() {
        return (minY + height - 1 - tileGridYOffset) / tileHeight
            - (minY - tileGridYOffset) / tileHeight + 1;
    }

    /**
     * Java division rounds toward zero, while JAI's tile math rounds down: with minX -5, offset 0
     * and tile width 4 this gives tile -1 here but -2 in JAI, and the tile-count and Y methods
     * divide the same way.
     */
    public int getMinTileX() {
        return (minX - tileGridXOffset) / tileWidth;
    }

    public int getMinTileY() {
        return (minY - tileGridYOffset) / tileHeight;
    }

    public int getTileWidth() {
        return tileWidth;
    }

    public int getTileHeight() {
        return tileHeight;
    }

    public int getTileGridXOffset() {
        return tileGridXOffset;
    }

    public int getTileGridYOffset() {
        return tileGridYOffset;
    }

    public Raster getData() {
        return getData(new Rectangle(minX, minY, width, height));
    }

    public Raster getData(Rectangle rect) {
        WritableRaster dst = Raster.createWritableRaster(
            sampleModel.createCompatibleSampleModel(rect.width, rect.height),
            rect.getLocation());
        return copyData(dst);
    }

    public WritableRaster copyData(WritableRaster raster) {
        if (raster == null) {
            return (WritableRaster) getData();
        }
        Rectangle bounds = raster.getBounds();
        for (int ty = getMinTileY(); ty < getMinTileY() + getNumYTiles(); ty++) {
            for (int tx = getMinTileX(); tx < getMinTileX() + getNumXTiles(); tx++) {
                Raster tile = getTile(tx, ty);
                Rectangle r = bounds.intersection(tile.getBounds());
                if (!r.isEmpty()) {
                    raster.setRect(tile.createChild(r.x, r.y, r.width, r.height,
                                                    r.x, r.y, null));
                }
            }
        }
        return raster;
    }
}
