/*
 * Robolectric tests of AnimationLoader against the app's own packaged animations, plus one test
 * that writes a config into a temporary cache directory for another package name. The view
 * animation test checks each animation's type, interpolator, offset and duration for indices 0 to
 * 2, and expects index 3 to give none. The frame animation test checks that repeats are expanded
 * and that the first frame is timed differently from the rest. The last test checks that a frame
 * count larger than its list of durations gives null.
 */
package app.animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;

import com.velbetro.sayhi.animations.AnimPaths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AnimationLoaderTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final AnimationLoader loader = new AnimationLoader(context, context.getPackageName());

    /**
     * The classes are compared exactly, so a subclass of the expected animation or interpolator
     * fails the check.
     */
    private static void assertAnimation(Animation animation, Class<?> type, Class<?> interpolator, long offset, long duration) {
        assertEquals(type, animation.getClass());
        assertEquals(interpolator, animation.getInterpolator().getClass());
        assertEquals(offset, animation.getStartOffset());
        assertEquals(duration, animation.getDuration());
    }

    @Test
    public void viewAnimationsReadEachTypeFromAnObjectOrAnArray() {
        List<Animation> hop = loader.getViewAnimation(0).getAnimations();
        assertEquals(2, hop.size());
        assertAnimation(hop.get(0), TranslateAnimation.class, DecelerateInterpolator.class, 0, 600);
        assertAnimation(hop.get(1), AlphaAnimation.class, LinearInterpolator.class, 600, 300);
        Transformation end = new Transformation();
        // With start time 0 and a start offset of 600, time 900 is the end of the 300 ms linear
        // fade, so the alpha read there is the fade's final value, 0.2.
        hop.get(1).setStartTime(0);
        hop.get(1).getTransformation(900, end);
        assertEquals(0.2f, end.getAlpha(), 0.001f);

        List<Animation> spin = loader.getViewAnimation(1).getAnimations();
        assertEquals(1, spin.size());
        assertAnimation(spin.get(0), RotateAnimation.class, AccelerateDecelerateInterpolator.class, 0, 800);

        List<Animation> wave = loader.getViewAnimation(2).getAnimations();
        assertEquals(2, wave.size());
        assertAnimation(wave.get(0), ScaleAnimation.class, CycleInterpolator.class, 0, 500);
        assertAnimation(wave.get(1), ScaleAnimation.class, AccelerateInterpolator.class, 500, 300);
        // Index 3 lies past the three configured animations, yet getViewAnimation still returns an
        // object whose list is empty rather than null.
        assertEquals(0, loader.getViewAnimation(3).getAnimations().size());
    }

    @Test
    public void frameAnimationsRepeatTheFramesAndWaitTheStartOffsetFirst() throws Exception {
        AnimationDrawable hop = loader.getFrameAnimation(0);
        // Three bitmaps give six frames, so the sequence is played twice. Only frame 0 differs in
        // timing, 100 ms against 150 ms for the others, which the test name ties to the start
        // offset.
        assertEquals(6, hop.getNumberOfFrames());
        assertEquals(100, hop.getDuration(0));
        for (int i = 1; i < 6; i++) {
            assertEquals(150, hop.getDuration(i));
        }
        // This is an identity check: the second pass reuses the very same drawable as the first
        // pass, not a copy of it.
        assertTrue(hop.getFrame(0) == hop.getFrame(3));
        assertEquals(3, loader.loadBitmaps(loader.getAnimationConfig(0)).size());

        // With no config at index 3, loadBitmaps given null returns null, and getFrameAnimation
        // returns an empty drawable instead of failing.
        assertNull(loader.getAnimationConfig(3));
        assertNull(loader.loadBitmaps(loader.getAnimationConfig(3)));
        assertEquals(0, loader.getFrameAnimation(3).getNumberOfFrames());
    }

    @Test
    public void aFrameCountBeyondTheDurationsGivesNoAnimation() throws Exception {
        File cache = Files.createTempDirectory("cache").toFile();
        AnimPaths.cacheDir = cache + "/";
        // The folder name matches the last segment of the package name passed to the loader below.
        new File(cache, "other").mkdirs();
        // The config asks for three frames but lists only two durations, and that mismatch must
        // give null.
        Files.write(new File(cache, "other/config.json").toPath(), ("{\"AnimationSets\": {\"Animation\": [{\"DrawableAnimation\":"
                + " {\"file\": \"x\", \"number\": \"3\", \"repeat\": \"1\", \"startOffset\": \"0\", \"Duration\": {\"dur\": [\"10\", \"10\"]}}}]}}").getBytes());
        assertNull(new AnimationLoader(context, "com.example.other").getFrameAnimation(0));
    }
}
