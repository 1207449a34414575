/*
 * Each construction replaces the static 161 by 21 mutable image that all instances share.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class BannerImage {
    private static Image img = null;

    public BannerImage() {
        img = Image.createImage(161, 21);
    }
}
