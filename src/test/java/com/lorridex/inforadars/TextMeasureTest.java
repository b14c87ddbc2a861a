package com.lorridex.inforadars;

import static org.junit.Assert.*;

import com.google.android.material.internal.j_2;
import com.google.android.material.resources.TextAppearance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TextMeasureTest {

    int notified;

    final j_2 helper = new j_2(new j_2.b_2() {
        @Override
        public int[] getState() {
            return new int[]{android.R.attr.state_enabled};
        }

        @Override
        public void a() {
            notified++;
        }

        @Override
        public boolean onStateChange(int[] state) {
            return false;
        }
    });

    @Test
    public void widthIsCachedUntilMarkedDirty() {
        float shortWidth = helper.f("Radar");
        assertTrue(shortWidth > 0);

        assertEquals(shortWidth, helper.f("Radar fijo 50 km/h"), 0f);
        helper.i(true);
        assertTrue(helper.f("Radar fijo 50 km/h") > shortWidth);
    }

    @Test
    public void newAppearanceIsAppliedNotifiedAndMarksDirtyOnce() {
        TextAppearance headline = new TextAppearance(RuntimeEnvironment.getApplication(),
                com.google.android.material.R.style.TextAppearance_MaterialComponents_Headline4);
        float shortWidth = helper.f("Radar");

        helper.h(headline, RuntimeEnvironment.getApplication());

        assertEquals(1, notified);
        assertSame(headline, helper.d());
        assertEquals(headline.textSize, helper.e().getTextSize(), 0f);
        assertNotEquals(shortWidth, helper.f("Radar fijo 50 km/h"), 0f);

        helper.h(headline, RuntimeEnvironment.getApplication());
        assertEquals(1, notified);
    }
}
