package com.fr.plugin.wysiwyg.web.monitor;

import com.fr.stable.collections.combination.Pair;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class VideoFileTest {
    @TempDir
    static File dir;
    static File h264;
    final MonitorVideoHelper helper = new MonitorVideoHelper();

    @BeforeAll
    static void makeVideo() throws Exception {
        h264 = TestMedia.make(dir, "h264.mp4", 27);
    }

    @Test
    void moovAtTheEndIsFoundAndMovedToTheFront() {
        File front = new File(dir, "front.mp4");
        assertTrue(helper.checkMoovAtEnd(h264.getPath()));
        assertTrue(helper.moveMoovToBegin(h264.getPath(), front.getPath()));
        assertFalse(helper.checkMoovAtEnd(front.getPath()));
        assertFalse(helper.checkMoovAtEnd(new File(dir, "missing.mp4").getPath()));
    }

    @Test
    void onlyTheListedCodecsAreSupported() throws Exception {
        assertTrue(helper.supportedCodec(h264.getPath()));
        assertFalse(helper.supportedCodec(TestMedia.make(dir, "mpeg4.mp4", 12).getPath()));
    }

    @Test
    void theCoverIsThePngOfTheFirstFrameWithTheDuration() throws Exception {
        Pair<byte[], Double> cover = helper.generateVideoCoverImage(h264.getPath());
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(cover.getFirst()));
        assertEquals(TestMedia.WIDTH, image.getWidth());
        assertEquals(TestMedia.HEIGHT, image.getHeight());
        assertEquals(10.0, cover.getSecond(), 0.1);
    }
}
