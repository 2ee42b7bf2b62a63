package unnamed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * An example, not a test: runs the engine on one picture and prints its JSON.
 * mvn -q test -Dtest=ScanExample -Dimage=PATH -Dout=DIR [-Drows=N] [-Dcorners=TEXT] [-DdetectOnly=true]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanExample {
    @Test
    public void scan() throws Exception {
        System.out.println(BubbleSheetScanner.INSTANCE.processImage(System.getProperty("image"),
            System.getProperty("out"), Integer.getInteger("rows", 0), System.getProperty("corners", ""),
            Boolean.getBoolean("detectOnly")));
    }
}
