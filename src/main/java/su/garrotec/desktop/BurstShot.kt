/*
 * Records one burst effect's identifier, screen position and colour tint.
 */
package su.garrotec.desktop

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color

internal data class BurstShot(val id: Long, val at: Offset, val tint: Color)
