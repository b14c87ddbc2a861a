/*
 * Checks how the Material text helper caches measured text width, applies a text appearance to its
 * paint and tells its delegate when the size changes.
 */
package com.lorridex.inforadars;

import static org.junit.Assert.*;

import com.google.android.material.internal.TextDrawableHelper;
import com.google.android.material.resources.TextAppearance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TextMeasureTest {

    /**
     * Counts onTextSizeChange calls made by the helper.
     */
    int notified;

    // Held here, because the helper keeps its delegate only weakly.
    final TextDrawableHelper.TextDrawableDelegate delegate = new TextDrawableHelper.TextDrawableDelegate() {
        @Override
        public int[] getState() {
            // Reports the enabled state so the helper can resolve state-based colours of the
            // appearance.
            return new int[]{android.R.attr.state_enabled};
        }

        @Override
        public void onTextSizeChange() {
            notified++;
        }

        @Override
        public boolean onStateChange(int[] state) {
            return false;
        }
    };

    final TextDrawableHelper helper = new TextDrawableHelper(delegate);

    @Test
    public void widthIsCachedUntilMarkedDirty() {
        float shortWidth = helper.getTextWidth("Radar");
        assertTrue(shortWidth > 0);

        // The width is cached: measuring a longer string returns the first width until the cache
        // is marked dirty.
        assertEquals(shortWidth, helper.getTextWidth("Radar fijo 50 km/h"), 0f);
        helper.setTextWidthDirty(true);
        assertTrue(helper.getTextWidth("Radar fijo 50 km/h") > shortWidth);
    }

    @Test
    public void newAppearanceIsAppliedNotifiedAndMarksDirtyOnce() {
        TextAppearance headline = new TextAppearance(RuntimeEnvironment.getApplication(),
                com.google.android.material.R.style.TextAppearance_MaterialComponents_Headline4);
        float shortWidth = helper.getTextWidth("Radar");

        // Applying an appearance sets the paint size from it, calls the delegate once and marks
        // the width dirty, so the next measure differs.
        helper.setTextAppearance(headline, RuntimeEnvironment.getApplication());

        assertEquals(1, notified);
        assertSame(headline, helper.getTextAppearance());
        assertEquals(headline.textSize, helper.getTextPaint().getTextSize(), 0f);
        assertNotEquals(shortWidth, helper.getTextWidth("Radar fijo 50 km/h"), 0f);

        helper.setTextAppearance(headline, RuntimeEnvironment.getApplication());
        // Applying the same appearance again does not call the delegate a second time.
        assertEquals(1, notified);
    }
}
