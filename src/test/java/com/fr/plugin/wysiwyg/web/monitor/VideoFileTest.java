/*
 * Tests MonitorVideoHelper's file checks on the shared test video and on files made in a fresh
 * temporary directory. The checks cover finding and moving the moov box, which codecs count as
 * supported, and the PNG cover with its duration.
 */
package com.fr.plugin.wysiwyg.web.monitor;

import com.fr.stable.collections.combination.Pair;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.bytedeco.ffmpeg.ffmpeg;
import org.bytedeco.javacpp.Loader;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

class VideoFileTest {
    /**
     * JUnit gives each test a new empty directory and deletes it afterwards.
     */
    @TempDir
    File dir;
    final MonitorVideoHelper helper = new MonitorVideoHelper();

    @Test
    void moovAtTheEndIsFoundAndMovedToTheFront() throws Exception {
        File front = new File(dir, "front.mp4");
        assertTrue(helper.checkMoovAtEnd(TestMedia.h264().getPath()));
        assertTrue(helper.moveMoovToBegin(TestMedia.h264().getPath(), front.getPath()));
        assertFalse(helper.checkMoovAtEnd(front.getPath()));
        // A file that does not exist gives false rather than an exception.
        assertFalse(helper.checkMoovAtEnd(new File(dir, "missing.mp4").getPath()));
    }

    @Test
    void movingMoovEndsWhateverFFmpegPrints() throws Exception {
        StringBuilder comment = new StringBuilder();
        // Each line is about 30 characters, so the comment metadata is roughly 30,000 characters.
        for (int i = 0; i < 1000; i++) {
            comment.append("line ").append(i).append(" of a long description\n");
        }
        File described = new File(dir, "described.mp4");
        // FFmpeg copies the streams unchanged and only adds the metadata. Exit code 0 confirms the
        // file was made.
        assertEquals(0, new ProcessBuilder(Loader.load(ffmpeg.class), "-v", "error", "-i", TestMedia.h264().getPath(),
                "-c", "copy", "-metadata", "comment=" + comment, described.getPath()).inheritIO().start().waitFor());
        File front = new File(dir, "front.mp4");
        // assertTimeoutPreemptively runs the move on another thread and fails the test if it is
        // still running after 30 s.
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> assertTrue(helper.moveMoovToBegin(described.getPath(), front.getPath())));
    }

    @Test
    void onlyTheListedCodecsAreSupported() throws Exception {
        assertTrue(helper.supportedCodec(TestMedia.h264().getPath()));
        // The same video made with codec 12 is reported as unsupported.
        assertFalse(helper.supportedCodec(TestMedia.make(dir, "mpeg4.mp4", 12).getPath()));
    }

    @Test
    void theCoverIsThePngOfTheFirstFrameWithTheDuration() throws Exception {
        Pair<byte[], Double> cover = helper.generateVideoCoverImage(TestMedia.h264().getPath());
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(cover.getFirst()));
        assertEquals(TestMedia.WIDTH, image.getWidth());
        assertEquals(TestMedia.HEIGHT, image.getHeight());
        // 250 frames at 25 fps give 10 s; 0.1 is the allowed tolerance.
        assertEquals(10.0, cover.getSecond(), 0.1);
    }
}
