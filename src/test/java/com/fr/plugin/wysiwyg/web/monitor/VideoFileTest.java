package com.fr.plugin.wysiwyg.web.monitor;

import com.fr.stable.collections.combination.Pair;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class VideoFileTest {
    @TempDir
    File dir;
    final MonitorVideoHelper helper = new MonitorVideoHelper();

    @Test
    void moovAtTheEndIsFoundAndMovedToTheFront() throws Exception {
        File front = new File(dir, "front.mp4");
        assertTrue(helper.checkMoovAtEnd(TestMedia.h264().getPath()));
        assertTrue(helper.moveMoovToBegin(TestMedia.h264().getPath(), front.getPath()));
        assertFalse(helper.checkMoovAtEnd(front.getPath()));
        assertFalse(helper.checkMoovAtEnd(new File(dir, "missing.mp4").getPath()));
    }

    @Test
    void onlyTheListedCodecsAreSupported() throws Exception {
        assertTrue(helper.supportedCodec(TestMedia.h264().getPath()));
        assertFalse(helper.supportedCodec(TestMedia.make(dir, "mpeg4.mp4", 12).getPath()));
    }

    @Test
    void theCoverIsThePngOfTheFirstFrameWithTheDuration() throws Exception {
        Pair<byte[], Double> cover = helper.generateVideoCoverImage(TestMedia.h264().getPath());
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(cover.getFirst()));
        assertEquals(TestMedia.WIDTH, image.getWidth());
        assertEquals(TestMedia.HEIGHT, image.getHeight());
        assertEquals(10.0, cover.getSecond(), 0.1);
    }
}
