/*
 * Runs the icon tool's main into two fresh subfolders and checks the ICO file byte by byte against
 * the ICO and PNG layouts, then checks the PNG's size and a few pixels. It launches the bot card
 * self-check in a child JVM and counts its ok lines, and it pins the card parser's accept and
 * reject rules and which payloads count as service payloads.
 */
package su.garrotec.desktop

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.imageio.ImageIO

class IconAndBotCardTest {
    @Test
    fun iconToolWritesIcoAndPng(@TempDir dir: File) {
        val ico = File(dir, "sub/a.ico")
        val png = File(dir, "other/b.png")
        // Neither parent folder exists yet, so the tool must create them before writing.
        main(arrayOf(ico.path, png.path))
        val b = ByteBuffer.wrap(ico.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        // The ICO header is a reserved zero, type 1 for an icon, and then an image count of six.
        assertEquals(listOf(0, 1, 6), listOf(b.getShort(0), b.getShort(2), b.getShort(4)).map { it.toInt() })
        // Image data starts after the 6-byte header and six 16-byte directory entries, so the
        // first offset must be 6 + 96 = 102.
        var expectedOffset = 6 + 6 * 16
        listOf(256, 128, 64, 48, 32, 16).forEachIndexed { i, size ->
            val e = 6 + i * 16
            // The directory's width byte stores 256 as 0, hence size % 256: 256 gives 0 and 128
            // stays 128.
            assertEquals(size % 256, b.get(e).toInt() and 0xFF)
            val length = b.getInt(e + 8)
            val offset = b.getInt(e + 12)
            assertEquals(expectedOffset, offset)
            // Each image must begin with the PNG signature, read big-endian. Its width is the
            // big-endian int at byte 16 (8 signature bytes, then the chunk length and the IHDR
            // type). The buffer is switched back to little-endian for the next directory entry.
            assertEquals(0x89504E47.toInt(), b.order(ByteOrder.BIG_ENDIAN).getInt(offset))
            assertEquals(size, b.getInt(offset + 16))
            b.order(ByteOrder.LITTLE_ENDIAN)
            // The images must sit back to back in directory order, and the last one must end
            // exactly at the file's length.
            expectedOffset = offset + length
        }
        assertEquals(expectedOffset.toLong(), ico.length())
        val image = ImageIO.read(png)
        assertEquals(512, image.width)
        // The top-left corner must be fully transparent, the centre opaque, and pixel (318, 184)
        // opaque white.
        assertEquals(0, image.getRGB(0, 0) ushr 24)
        assertEquals(0xFF, image.getRGB(256, 256) ushr 24)
        assertEquals(0xFFFFFFFF.toInt(), image.getRGB(318, 184))
    }

    @Test
    fun botCardSelfCheckPasses() {
        val java = File(System.getProperty("java.home"), "bin/java").path
        // The check runs in its own JVM on this test's classpath. Its stderr is merged so that
        // every line shows up in the failure message.
        val process = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "su.garrotec.desktop.BotCardCheckKt")
            .redirectErrorStream(true).start()
        val out = process.inputStream.bufferedReader().readText()
        assertEquals(0, process.waitFor(), out)
        // Exactly 17 lines must start with two spaces, "ok" and four spaces, and the output must
        // close with the summary line.
        assertEquals(17, out.lines().count { it.startsWith("  ok    ") }, out)
        assertTrue(out.trim().endsWith("карточка бота: всё сходится"), out)
    }

    @Test
    fun cardParserRules() {
        // The older header is still accepted. A card without columns gets one column, and a plain
        // button is not primary.
        val legacy = parseBotCard("LIBYRA_BUTTONS_V1\n{\"title\":\"T\",\"buttons\":[{\"label\":\"A\",\"type\":\"plain\"}]}")!!
        assertEquals("T", legacy.title)
        assertEquals(1, legacy.columns)
        assertFalse(legacy.buttons.single().primary)
        // A JSON array body and truncated JSON both give null, while an empty object gives a card
        // with no buttons.
        assertNull(parseBotCard("GARROTEC_BUTTONS_V1\n[1,2]"))
        assertNull(parseBotCard("GARROTEC_BUTTONS_V1\n{\"title\":"))
        assertTrue(parseBotCard("GARROTEC_BUTTONS_V1\n{}")!!.buttons.isEmpty())
        // Card and app payloads are not service payloads, but a click built from a parsed button
        // is.
        assertFalse(isBotServicePayload("GARROTEC_BUTTONS_V1\n{}"))
        assertFalse(isBotServicePayload("GARROTEC_APP_V1\n{}"))
        assertTrue(isBotServicePayload(buildBotButtonClick(legacy.buttons.single())))
    }
}
