/*
 * Checks where WebviewLayout puts its children: setLocation takes four ints per child, an x, y,
 * width and height, scaled by the two factors, with the two offsets added to the position.
 */
package weiget;

import static org.junit.Assert.assertArrayEquals;

import android.content.Context;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebviewLayoutTest {
    private static int[] bounds(View view) {
        return new int[]{view.getLeft(), view.getTop(), view.getRight(), view.getBottom()};
    }

    @Test
    public void childrenAreLaidOutAtTheScaledRectangles() {
        Context context = RuntimeEnvironment.getApplication();
        WebviewLayout layout = new WebviewLayout(context);
        View first = new View(context);
        View second = new View(context);
        layout.addView(first);
        layout.addView(second);
        layout.setLocation(new int[]{10, 20, 100, 50, 0, 0, 30, 40}, 2f, 3f, 5, 7);
        layout.layout(0, 0, 1000, 1000);
        // 10*2+5=25 and 20*3+7=67, then 25+100*2=225 and 67+50*3=217.
        assertArrayEquals(new int[]{25, 67, 225, 217}, bounds(first));
        assertArrayEquals(new int[]{5, 7, 65, 127}, bounds(second));
    }
}
