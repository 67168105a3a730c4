package oracle.ord.media.jai.codec;

import javax.media.jai.PlanarImage;

/**
 * Base of the codecs' images: a subclass sets the layout fields (bounds, tile size, sample and
 * colour model) in its constructor and supplies getTile.
 */
public abstract class SimpleRenderedImage extends PlanarImage
{
}
