/*
 * Turns URLs into a multi-resolution image, applies an ImageFilter to plain or multi-resolution
 * images, and reads a header followed by a run of entries from a BigEndianReader. Both image paths
 * block the caller in isLoaded until the toolkit has finished producing an image, so its width and
 * height are known before use. loadImage creates toolkit images and passes them to
 * toMultiResolutionImage, which copies each loaded one into an ARGB BufferedImage and drops the
 * rest. The read method stores its results in two instance fields that the getters return.
 */
package com.xk72.charles.unsafe;

import com.xk72.lib.FLVHeader;
import com.xk72.proxy.http.HttpUtils;

import com.xk72.io.BigEndianReader;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BaseMultiResolutionImage;
import java.awt.image.BufferedImage;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;
import java.awt.image.ImageObserver;
import java.awt.image.MultiResolutionImage;
import java.io.EOFException;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.eclipse.jdt.annotation.Nullable;

public final class ImageUtils
{
    //
    // Image loading
    //

    public static @Nullable Image loadImage(final URL... urlList)
    {
        final List<Image> images = new ArrayList<Image>();
        // Reads up to the first four entries. Null entries are skipped, and entries past the fourth
        // are ignored.
        for (int i = 0; i < Math.min(4, urlList.length); i++) {
            final URL url = urlList[i];
            if (url != null) {
                // createImage only starts an asynchronous load; toMultiResolutionImage waits for
                // it through isLoaded.
                images.add(Toolkit.getDefaultToolkit().createImage(url));
            }
        }
        // For example, with two readable URLs and one that fails, the result has two variants; if
        // none load, the result is null.
        return toMultiResolutionImage(images.toArray(new Image[images.size()]));
    }

    private static @Nullable Image toMultiResolutionImage(final Image... nativeImages)
    {
        final List<BufferedImage> bufferedImageList = new ArrayList<BufferedImage>();

        for (int index = 0; index < nativeImages.length; index++) {
            final Image nativeImage = nativeImages[index];
            final BufferedImage bufferedImage;
            if (nativeImage instanceof BufferedImage) {
                bufferedImage = (BufferedImage) nativeImage;
            } else if (!isLoaded(nativeImage)) {
                bufferedImage = null;
            } else {
                // Drawing into a fresh ARGB image of the same size gives a fully rendered copy
                // that keeps transparency.
                bufferedImage = new BufferedImage(nativeImage.getWidth(null), nativeImage.getHeight(null), BufferedImage.TYPE_INT_ARGB);

                final Graphics2D g = bufferedImage.createGraphics();
                g.drawImage(nativeImage, 0, 0, null);
                g.dispose();
            }
            BufferedImage finalBufferedImage = bufferedImage;
            if (bufferedImage != null) {
                bufferedImageList.add(finalBufferedImage);
            }
        }

        // BaseMultiResolutionImage needs at least one variant, so an empty list returns null
        // instead.
        if (!bufferedImageList.isEmpty()) {
            return new BaseMultiResolutionImage(bufferedImageList.toArray(new BufferedImage[bufferedImageList.size()]));
        } else {
            return null;
        }
    }

    /**
     * Blocks until the image has fully loaded, aborted or failed, then reports whether both
     * dimensions are known.
     */
    private static boolean isLoaded(final Image image)
    {
        // The one-element array lets the observer lambda set the flag and also serves as the lock
        // for wait and notify.
        final boolean[] loaded = {false};

        final ImageObserver imageObserver = (img, infoflags, x, y, width, height) -> {
            if ((width != -1 && height != -1 && (infoflags & ImageObserver.ALLBITS) != 0) ||
                    (infoflags & ImageObserver.ABORT) != 0 ||
                    (infoflags & ImageObserver.ERROR) != 0) {
                synchronized (loaded) {
                    loaded[0] = true;
                    loaded.notify();
                }
                // Returning false tells the toolkit this observer wants no more updates.
                return false;
            }
            return true;
        };

        synchronized (loaded) {
            // Asking for the width with the observer attached starts loading and registers it; the
            // loop rechecks after each notify and ends at once if the width is already known.
            while (!loaded[0] && image.getWidth(imageObserver) == -1) {
                try {
                    loaded.wait();
                } catch (InterruptedException e) {
                    // An interrupt ends the wait early, so the result may describe a partly loaded
                    // image.
                    break;
                }
            }
        }

        return image.getWidth(null) >= 0 && image.getHeight(null) >= 0;
    }


    //
    // Image filtering
    //

    public static Image filter(final Image image, final ImageFilter filter)
    {
        // Each resolution variant is filtered on its own, and the results are rebuilt into a new
        // multi-resolution image in the same order.
        if (image instanceof MultiResolutionImage) {
            final Function<Image, Image> filterFunction = nativeImage -> filterImage(nativeImage, filter);
            final MultiResolutionImage multiResolutionImage = (MultiResolutionImage) image;
            final List<Image> images = multiResolutionImage.getResolutionVariants()
                    .stream()
                    .map(filterFunction)
                    .collect(Collectors.toList());
            return new BaseMultiResolutionImage(images.toArray(new Image[images.size()]));
        } else {
            return filterImage(image, filter);
        }
    }

    private static Image filterImage(final Image image, final ImageFilter filter)
    {
        final FilteredImageSource filteredImageSource = new FilteredImageSource(image.getSource(), filter);
        final Image filteredImage = Toolkit.getDefaultToolkit().createImage(filteredImageSource);
        // The result is ignored; the call only waits for the filter to run so the returned image
        // has its size ready.
        isLoaded(filteredImage);
        return filteredImage;
    }

    //

    private FLVHeader reader;
    /**
     * Both fields are null until read runs; entries keeps source order.
     */
    private List<HttpUtils> entries;

    /**
     * Reads one FLV header, then entries until EOFException. The source is closed only
     * when reading ends at EOF; any other IOException propagates with it open. Each call replaces
     * reader and entries.
     */
    public final void read(BigEndianReader source) throws IOException
    {
        reader = new FLVHeader();
        reader.read(source);
        // A 32-bit value follows the header and each entry; it is read and discarded.
        source.readUI32();

        entries = new ArrayList<>();
        try {
            while (true) {
                // An EOFException from entry.read drops that entry; one from the trailing readUI32
                // comes after the add, so that entry is kept.
                HttpUtils entry = new HttpUtils();
                entry.read(source);
                entries.add(entry);
                source.readUI32();
            }
        }
        catch (EOFException e) {
            source.close();
        }
    }

    public final FLVHeader getReader()
    {
        return reader;
    }

    public final List<HttpUtils> getEntries()
    {
        return entries;
    }
}
