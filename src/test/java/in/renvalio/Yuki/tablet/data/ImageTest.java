/*
 * Checks how Image.getUrl adds a resize suffix carrying the width and height: null when no URL is
 * set, the URL unchanged for a negative width, and '&' instead of '?' once the URL already has a
 * query.
 */
package in.renvalio.Yuki.tablet.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ImageTest {

    @Test
    public void imageUrlAsksForTheDrawnSize() {
        Image image = new Image();
        assertNull(image.getUrl(100, 80));
        image.setUrl("http://h/a.png");
        assertEquals("http://h/a.png?imageView/1/w/100/h/80", image.getUrl(100, 80));
        assertEquals("http://h/a.png", image.getUrl(-1, 80));
        image.setUrl("http://h/a.png?v=2");
        assertEquals("http://h/a.png?v=2&imageView/1/w/100/h/80", image.getUrl(100, 80));
    }
}
