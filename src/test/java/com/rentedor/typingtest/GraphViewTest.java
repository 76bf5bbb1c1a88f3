package com.rentedor.typingtest;

import static org.junit.Assert.assertArrayEquals;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GraphViewTest {

    @Test
    public void eachCorrectCharacterGetsABarAndAZeroIntervalSharesTheOneBefore() throws Exception {
        GraphView graph = new GraphView(RuntimeEnvironment.getApplication(), null);
        // a at 10, b at 30 deleted at 35, c at 50, d with it at 50, e at 80; three are correct
        graph.setText(null, "acdx", new int[] { 10, 20, -1, 5, 15, 0, 30 }, 3, 0);
        // Private field, read by reflection.
        Field bars = GraphView.class.getDeclaredField("effectiveIntervals");
        bars.setAccessible(true);
        assertArrayEquals(new float[] { 10, 20, 20 }, (float[]) bars.get(graph), 0);
    }
}
