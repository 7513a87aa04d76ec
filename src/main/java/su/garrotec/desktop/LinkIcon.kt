package su.garrotec.desktop

import java.awt.Color

/**
 * Headless icon generator: draws the app mark with Java2D and writes it as a multi-size
 * Windows .ico.
 */
object LinkIcon {

    fun image(side: Int): java.awt.image.BufferedImage {
        val img = java.awt.image.BufferedImage(side, side, java.awt.image.BufferedImage.TYPE_INT_ARGB)
        val g = img.createGraphics()
        g.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING, java.awt.RenderingHints.VALUE_ANTIALIAS_ON)
        g.setRenderingHint(java.awt.RenderingHints.KEY_STROKE_CONTROL, java.awt.RenderingHints.VALUE_STROKE_PURE)
        g.setRenderingHint(java.awt.RenderingHints.KEY_RENDERING, java.awt.RenderingHints.VALUE_RENDER_QUALITY)

        // With side 256, u ≈ 3.56 px per design unit, so design 90 maps to 72·u = 256.
        val u = side / 72f   // design unit: plate is x,y ∈ [18,90] on a 72 grid

        // Design coordinates → pixels.
        fun x(v: Float) = (v - 18f) * u
        // Design 18 maps to pixel 0 and design 90 maps to side.
        fun y(v: Float) = (v - 18f) * u

        // Dark round plate (#141234 → #24104A → #0A1E3C).
        g.paint = java.awt.LinearGradientPaint(java.awt.geom.Point2D.Float(0f, 0f),
            java.awt.geom.Point2D.Float(side.toFloat(), side.toFloat()), floatArrayOf(0f, 0.5f, 1f),
            arrayOf(Color(0x141234), Color(0x24104A), Color(0x0A1E3C)))
        g.fill(java.awt.geom.Ellipse2D.Float(0f, 0f, side.toFloat(), side.toFloat()))

        // Soft cyan and pink glows; the pink one sits behind the star.
        fun glow(cx: Float, cy: Float, r: Float, c: Color) {
            // The ring fades to the same color with alpha 0, so the glow has no hard edge. The
            // radius is given in design units and scaled by u.
            g.paint = java.awt.RadialGradientPaint(java.awt.geom.Point2D.Float(x(cx), y(cy)), r * u,
                floatArrayOf(0f, 1f), arrayOf(c, Color(c.red, c.green, c.blue, 0)),
                java.awt.MultipleGradientPaint.CycleMethod.NO_CYCLE)
            // Outside r, NO_CYCLE keeps the last color, which is fully transparent, so the square
            // fill leaves only a disc.
            g.fill(java.awt.geom.Ellipse2D.Float(x(cx) - r * u, y(cy) - r * u, 2 * r * u, 2 * r * u))
        }
        glow(50f, 58f, 26f, Color(0, 229, 255, 85))
        glow(62.8f, 43.9f, 12f, Color(255, 92, 200, 119))

        // The letter L, drawn with round caps/joins and a gradient of its own.
        val letter = java.awt.geom.Path2D.Float().apply {
            moveTo(x(40.6f), y(42f)); lineTo(x(40.6f), y(69.2f)); lineTo(x(60.8f), y(69.2f))
        }
        g.paint = java.awt.LinearGradientPaint(java.awt.geom.Point2D.Float(x(36f), y(38f)),
            java.awt.geom.Point2D.Float(x(66f), y(74f)), floatArrayOf(0f, 0.55f, 1f),
            arrayOf(Color(0x00E5FF), Color(0x9650FF), Color(0xFF5CC8)))
        // The stroke width scales with u, so the L keeps its proportions even at 16 px.
        g.stroke = java.awt.BasicStroke(NeonMark.L_WIDTH * u, java.awt.BasicStroke.CAP_ROUND, java.awt.BasicStroke.JOIN_ROUND)
        g.draw(letter)

        // The four-point star, top-right.
        val star = listOf(62.8f to 34.8f, 64.285f to 42.415f, 71.9f to 43.9f, 64.285f to 45.385f,
            62.8f to 53.0f, 61.315f to 45.385f, 53.7f to 43.9f, 61.315f to 42.415f)
        val sp = java.awt.geom.Path2D.Float()
        star.forEachIndexed { i, (sx, sy) -> if (i == 0) sp.moveTo(x(sx), y(sy)) else sp.lineTo(x(sx), y(sy)) }
        sp.closePath()
        g.paint = Color(0xFFFFFF)
        g.fill(sp)

        // Frees the Graphics2D resources before the image is returned.
        g.dispose()
        return img
    }

    /** Writes an ICO with 32-bit PNG entries rendered by [image]. */
    fun writeIco(target: java.io.File) {
        val sizes = listOf(256, 128, 64, 48, 32, 16)
        val pngs = sizes.map { side ->
            val bos = java.io.ByteArrayOutputStream()
            javax.imageio.ImageIO.write(image(side), "png", bos)
            bos.toByteArray()
        }
        // parentFile is null for a bare file name. mkdirs keeps outputStream from failing when the
        // folder is missing.
        target.parentFile?.mkdirs()
        val header = java.io.ByteArrayOutputStream()
        // ICO fields are little-endian.
        fun short(v: Int) { header.write(v and 0xFF); header.write((v shr 8) and 0xFF) }
        fun int(v: Int) { short(v and 0xFFFF); short((v shr 16) and 0xFFFF) }
        // Reserved 0, type 1 (icon), then the image count.
        short(0); short(1); short(sizes.size)               // ICONDIR
        // A 6-byte ICONDIR plus 16 bytes per entry. With 6 sizes the first PNG starts at 102.
        var offset = 6 + 16 * sizes.size
        sizes.forEachIndexed { i, s ->
            header.write(if (s >= 256) 0 else s)            // width (0 means 256)
            header.write(if (s >= 256) 0 else s)            // height
            header.write(0); header.write(0)                // colors, reserved
            short(1); short(32)                             // planes, bit depth
            int(pngs[i].size)                               // image size
            int(offset)                                     // image offset
            offset += pngs[i].size
        }
        target.outputStream().use { out ->
            out.write(header.toByteArray())
            // PNGs are written in entry order, so the offsets set above line up.
            pngs.forEach(out::write)
        }
    }
}
