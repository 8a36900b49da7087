/*
 * Loads, sizes and draws one bitmap element of a print template. resolve and validateImpl get the
 * bitmap through resolveImage, which looks in a static cache of weak references before reading the
 * file through the layout's resources, then shrinks images that are much wider than needed.
 * validateImpl and validate work out the container size (width, height) and the drawn size
 * (imgWidth, imgHeight), keeping the image's aspect ratio. validate also reports whether the
 * element fits above maxHeight. render paints an optional shadow, then the image centred in the
 * container, then an optional border. The sizing steps read image, so resolveImage must succeed
 * before validate or render is called.
 */
package com.wellarel.commons.print.template;

import com.wellarel.commons.print.TemplateResourceManager;
import com.wellarel.commons.util.CancelledException;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.RoundRectangle2D;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;

import javax.imageio.ImageIO;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Transient;

public class Image extends Primitive {
    /**
     * Passed with the available width to processWidth to give width; null means the template gave
     * no width. setWidth overwrites it with the new width as a number string while the element is
     * not validated.
     */
    @Attribute(required = false, name = "width")
    public String widthSpec = null;
    @CopyValidated
    private int width = 0;
    @CopyValidated
    private int imgWidth;
    /**
     * Zero means the template gave no height. Sizing replaces it with the scaled image height
     * unless fixedSize is set.
     */
    @Attribute(required = false)
    public int height = 0;
    @CopyValidated
    private int imgHeight;

    // the width and height define the outside dimensions of the container;
    // the image is scaled based on these values, but maintains it's ratio

    // this keeps the container at the given width and height instead of
    // shrinking it to the scaled image
    @Attribute(required = false)
    public boolean fixedSize = false;

    @Attribute(required = true)
    public String file;

    @Attribute(required = false)
    public String alternate;

    /**
     * Set either from the cache or by ImageIO.read, and possibly replaced by a scaled instance, so
     * its pixel size can differ from the file's.
     */
    @CopyValidated
    @Transient
    private java.awt.Image image;

    @Attribute(required = false)
    public int shadowdepth = 0;
    /**
     * Built during sizing at x, y and reduced by shadowdepth on both axes; render passes it to
     * Rectangle.paintBorderShadow.
     */
    @CopyValidated
    private Shape shadowshape;

    @Attribute(required = false)
    public float linewidth = 0;

    @Attribute(required = false)
    public String linecolor;
    /**
     * Taken from linecolor on each resolveImage call; a null linecolor gives black.
     */
    @CopyValidated
    public java.awt.Color lineColor;

    @Override
    public void validateImpl(LayoutTemplate layout, Resolver r, int maxWidth)
        throws CancelledException {
        // Loads the bitmap first, or throws CancelledException, because every sizing branch below
        // reads its dimensions.
        resolveImage(layout, r);

        this.width = processWidth(widthSpec, maxWidth);

        if (widthSpec != null && height > 0) {
            // Compares the box ratio with the image ratio to decide which side limits the scaled
            // image. Box 200x300 (1.5) against image 400x300 (0.75): width limits, so imgWidth is
            // 200 and imgHeight is 200*300/400 = 150.
            if (height / (float) width >= image.getHeight(null) / (float) image.getWidth(null)) { // width defines size
                imgWidth = width;
                imgHeight = (int) ((width * image.getHeight(null)) / (float) image.getWidth(null));
                if (!fixedSize) {
                    height = imgHeight;    // update actual height
                }
            } else {  // height defines size
                // Box 200x100 (0.5) against image 400x300 (0.75): imgHeight is 100 and imgWidth is
                // 100*400/300, truncated to 133. Without fixedSize, width also shrinks to 133.
                imgHeight = height;
                imgWidth = (int) ((height * image.getWidth(null)) / (float) image.getHeight(null));
                if (!fixedSize) {
                    width = imgWidth;    // update actual width
                }
            }
        } else if (height > 0) {
            // Only a height was given, so the width follows the image ratio and the container
            // shrinks to the image whatever fixedSize says.
            imgHeight = height;

            imgWidth = (int) ((height * image.getWidth(null)) / (float) image.getHeight(null));
            width = imgWidth;
        } else if (widthSpec != null) {
            // Only a width was given, so the height follows the image ratio.
            imgWidth = width;
            imgHeight = (int) ((width * image.getHeight(null)) / (float) image.getWidth(null));
            height = imgHeight;
        } else {
            // With neither size given, the container takes the pixel size of the bitmap as loaded,
            // which may already be scaled.
            imgWidth = width = image.getWidth(null);
            imgHeight = height = image.getHeight(null);
        }

        if (shadowdepth > 0) {
            shadowshape = new RoundRectangle2D.Double(x, y, imgWidth - shadowdepth,
                imgHeight - shadowdepth, 0.25, 0.25);
        }
    }

    /**
     * Resolves the inherited fields through Primitive.resolve, then loads the bitmap on the Image
     * that call returns.
     */
    @Override
    public Image resolve(LayoutTemplate layout, Resolver r) throws CancelledException {
        return ((Image) super.resolve(layout, r)).resolveImage(layout, r);
    }

    /**
     * Shared by every Image. It holds two kinds of keys: the bare file name for the bitmap as
     * decoded, and "file%width" for the copy scaled for that width. Weak references let entries
     * lapse once no element holds the bitmap.
     */
    private static HashMap<String, WeakReference<java.awt.Image>> imageCache = new HashMap<String, WeakReference<java.awt.Image>>();

    private Image resolveImage(LayoutTemplate layout, Resolver resolver)
        throws CancelledException {
        InputStream is = null;
        try {
            // Loading happens once per instance; file is only resolved through the resolver on
            // this first pass.
            if (image == null) {

                file = resolver.resolveText(file);

                // Converts the laid-out width from points at 72 per inch to pixels at 300 dpi. For
                // example, 144 points gives 600 pixels.
                int targetWidth = (processWidth(widthSpec, layout.pagewidth) * 300) / 72;

                // For example, file logo.png at 600 pixels gives the key logo.png%600.
                String key = String.format("%s%%%d", file, targetWidth);

                boolean hit = checkImageCache(key);

                // If there is no scaled copy for this width, falls back to the unscaled bitmap
                // cached under the file name.
                if (!hit) {
                    checkImageCache(file);
                }

                if (image == null) {
                    is = layout.getResource(file, TemplateResourceManager.ResourceType.IMAGE);
                    // The alternate resource is tried only when the layout returns no stream for
                    // file.
                    if (is == null && alternate != null) {
                        is = layout.getResource(alternate, TemplateResourceManager.ResourceType.IMAGE);
                    }
                    if (is != null) {
                        image = ImageIO.read(is);
                        if (image != null) {
                            // The unscaled bitmap is cached under file even when it was read from
                            // alternate.
                            imageCache.put(file, new WeakReference<java.awt.Image>(image));
                        }
                    }
                }

                // Shrinks only when the bitmap is more than 1.3 times the target width. With a
                // target of 600, a 780-pixel image is kept, while a 1000x500 image becomes
                // 600x300.
                if (image != null && !hit && image.getWidth(null) > targetWidth * 1.3) {
                    // rescale to correct size. We aim to get the image down close to the target DPI
                    int targetHeight = Math.round((1.0f * targetWidth * image.getHeight(null)) / image.getWidth(null));
                    image = image.getScaledInstance(targetWidth, targetHeight, java.awt.Image.SCALE_SMOOTH);
                }

                // Caches whatever image now holds under the width key. If image is null, the
                // reference is empty and checkImageCache removes it on a later lookup.
                if (!hit) {
                    // cache our scaled value
                    imageCache.put(key, new WeakReference<java.awt.Image>(image));
                }
            }
        } catch (Exception e) {
            // Any failure while resolving, reading or scaling leaves image null, which becomes the
            // missing image exception below.
            image = null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // A failure to close the stream also discards the bitmap, even if it was
                    // decoded.
                    image = null;
                }
            }
        }

        if (image == null) {
            throw new CancelledException("missing image");
        }

        lineColor = layout.getColor(linecolor, resolver);

        return this;
    }

    /**
     * On a live entry, sets image and returns true. An entry whose referent has been cleared is
     * removed and counts as a miss.
     */
    private boolean checkImageCache(String key) {
        WeakReference<java.awt.Image> ref = imageCache.get(key);
        if (ref != null) {
            if (ref.get() != null) {
                image = ref.get();
                return true;
            } else {
                // got here and dead. We can evict safely from the refmap.
                imageCache.remove(key);
            }
        }
        return false;
    }

    /**
     * Repeats the sizing of validateImpl without loading anything, so image must already be set by
     * an earlier resolve or validateImpl.
     */
    @Override
    public Validation<Image> validate(int maxWidth, int maxHeight, boolean firstPage,
        boolean firstColumn) {
        this.width = processWidth(widthSpec, maxWidth);

        if (widthSpec != null && height > 0) {
            if (height / (float) width >= image.getHeight(null) / (float) image.getWidth(null)) { // width defines size
                imgWidth = width;
                imgHeight = (int) ((width * image.getHeight(null)) / (float) image.getWidth(null));
                if (!fixedSize) {
                    height = imgHeight;    // update actual height
                }
            } else {  // height defines size
                imgHeight = height;
                imgWidth = (int) ((height * image.getWidth(null)) / (float) image.getHeight(null));
                if (!fixedSize) {
                    width = imgWidth;    // update actual width
                }
            }
        } else if (height > 0) {
            imgHeight = height;

            imgWidth = (int) ((height * image.getWidth(null)) / (float) image.getHeight(null));
            width = imgWidth;
        } else if (widthSpec != null) {
            imgWidth = width;
            imgHeight = (int) ((width * image.getHeight(null)) / (float) image.getWidth(null));
            height = imgHeight;
        } else {
            imgWidth = width = image.getWidth(null);
            imgHeight = height = image.getHeight(null);
        }

        if (shadowdepth > 0) {
            shadowshape = new RoundRectangle2D.Double(x, y, imgWidth - shadowdepth,
                imgHeight - shadowdepth, 0.25, 0.25);
        }

        // The element fits when the bottom of the container, not of the drawn image, is within
        // maxHeight.
        validated = (y + height <= maxHeight);

        return new Validation<Image>(validated ? this : null, validated);
    }

    @Override
    public void render(Graphics2D g, LayoutTemplate layout, int pageNumber) {
        if (shadowdepth > 0) {
            // The shadow shape extends under the image area; filling that area white afterwards
            // leaves only the edges that stick out.
            Rectangle.paintBorderShadow(g, shadowdepth, shadowshape);

            // fill the image area with white to blot out the shadow
            g.setColor(java.awt.Color.white);
            g.fillRect(x, y, imgWidth, imgHeight);
        }

        try {
            // Centres the image in the container. For example, a 200-wide container holding a
            // 133-wide image starts drawing 33 units in from x. Drawing errors are swallowed, so
            // the page still renders.
            g.drawImage(image, x + (this.width - this.imgWidth) / 2,
                y + (this.height - this.imgHeight) / 2, imgWidth, imgHeight, null);
        } catch (Exception e) {
            // unable to draw image - continue gracefully
        }

        // The border outlines the image area starting at x, y, and linewidth only decides whether
        // it is drawn.
        if (linewidth > 0.0f) {
            g.setColor(lineColor);
            g.drawRect(x, y, imgWidth, imgHeight);
        }

    }

    /**
     * Reports the container extents, which can be larger than the drawn image when fixedSize is
     * set.
     */
    @Override
    public int getMaxX() {
        return x + this.width;
    }

    @Override
    public int getMaxY() {
        return y + this.height;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public void setWidth(int width) {
        this.width = width;
        // Before validation, the new width also becomes widthSpec, so the next sizing pass treats
        // it as an explicit width.
        if (!validated) {
            this.widthSpec = Integer.toString(this.width);
        }
    }

    /**
     * height is also a sizing input, so the value set here feeds the next validate.
     */
    @Override
    public void setHeight(int height) {
        this.height = height;
    }

}
