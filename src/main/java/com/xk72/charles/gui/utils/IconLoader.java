/*
 * Loads named icons from classpath resources under icons/<set>/ relative to CharlesFrame, trying
 * PNG before GIF, and caches each icon it finds under the key name + set. When
 * AMFRPC.isDefaultScale() is false, ImageUtils combines the base image with its scaled variants.
 * Both getIcon methods synchronize on the class, which guards the plain HashMap.
 */
package com.xk72.charles.gui.utils;

import com.xk72.amf.rpc.AMFRPC;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.unsafe.ImageUtils;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;

public final class IconLoader {
  /**
   * These are Swing's GrayFilter arguments: brighten the image and apply 50 percent gray.
   */
  private static final GrayFilter grayFilter = new GrayFilter(true, 50);
  private static Map<String, ImageIcon> iconCache = new HashMap<>();

  /**
   * Picks the "treebold" icon set when CertificateInfo.isComponentDark reports true for the
   * component, otherwise "tree".
   */
  public static synchronized ImageIcon getIcon(String name, JComponent component) {
    return CertificateInfo.isComponentDark(component) ? getIcon(name, "treebold") : getIcon(name, "tree");
  }

  public static synchronized ImageIcon getIcon(String name, String set) {
    ImageIcon icon;
    // Failed lookups are not cached, so each call for a missing icon searches the classpath again
    // and returns null.
    if ((icon = iconCache.get(name + set)) != null) {
      return icon;
    } else {
      if ((icon = loadIcon(name, set, "png")) == null) {
        icon = loadIcon(name, set, "gif");
      }

      if (icon != null) {
        iconCache.put(name + set, icon);
      }

      return icon;
    }
  }

  private static ImageIcon loadIcon(String name, String set, String extension) {
    return loadResource("icons/" + set + "/" + name + "." + extension);
  }

  private static String addSuffix(String path, String suffix) {
    int dot;
    return (dot = path.lastIndexOf('.')) != -1 ? path.substring(0, dot) + suffix + path.substring(dot) : path + suffix;
  }

  private static ImageIcon loadResource(String path) {
    URL resource;
    if ((resource = CharlesFrame.class.getResource(path)) != null) {
      // The 1.25x, 1.5x and 2x variants are only looked up when AMFRPC.isDefaultScale() is false; a missing
      // variant URL is passed as null.
      if (!AMFRPC.isDefaultScale()) {
        URL resource125 = CharlesFrame.class.getResource(addSuffix(path, "@1.25x"));
        URL resource15 = CharlesFrame.class.getResource(addSuffix(path, "@1.5x"));
        URL resource2 = CharlesFrame.class.getResource(addSuffix(path, "@2x"));
        return new ImageIcon(ImageUtils.loadImage(resource, resource125, resource15, resource2));
      } else {
        return new ImageIcon(resource);
      }
    } else {
      return null;
    }
  }

  public static Icon toGrayscale(Icon icon) {
    // An icon that is not an ImageIcon yields null, not a gray copy.
    return icon instanceof ImageIcon ? new ImageIcon(ImageUtils.filter(((ImageIcon)icon).getImage(), grayFilter)) : null;
  }
}
