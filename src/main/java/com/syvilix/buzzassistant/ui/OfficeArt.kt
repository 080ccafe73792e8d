package com.syvilix.buzzassistant.ui

import androidx.compose.ui.graphics.ImageBitmap
import com.syvilix.buzzassistant.Office
import com.syvilix.buzzassistant.OfficeIso
import com.syvilix.buzzassistant.OfficePlan
import com.syvilix.buzzassistant.SingleFloor

/**
 * Office bitmaps: named images, frames cut from sheets, and the parts of each
 * isometric picture. Sheet frames are cut ONCE per sheet and cached by the
 * sheet's identity.
 */
class OfficeArt(
    private val load: (String) -> ImageBitmap?,
    private val cut: ((ImageBitmap, Int, Int, Int, Int) -> ImageBitmap?)? = null,
) {
    /**
     * Images that fail to load are left out, so a missing name reads as null rather than failing
     * construction.
     */
    private val images = Office.ART.mapNotNull { name -> load(name)?.let { name to it } }.toMap()
    /**
     * Keyed by the sheet object itself; each array holds one slot per frame of the side last used
     * with that sheet.
     */
    private val frames = HashMap<ImageBitmap, Array<ImageBitmap?>>()
    // The side each sheet's cached frames were cut for.
    private val sides = HashMap<ImageBitmap, Office.Side>()

    // Loaded parts of each isometric picture, keyed by picture.
    private val maps = HashMap<OfficeIso.Picture, Map<String, ImageBitmap>>()
    // Hold counts per picture; a held picture is never released.
    private val holders = HashMap<OfficeIso.Picture, Int>()

    init {
        // On the single-floor plan, load the single picture up front.
        if (OfficePlan.current() == SingleFloor) load(OfficeIso.SINGLE)
    }

    /** A portrait by its look, or null when there is no look or no such image. */
    fun person(look: String?): ImageBitmap? = look?.let { images["p_$it"] }

    /**
     * One frame of a sheet, cut ONCE and cached by the sheet's identity. Null without a
     * cutter, for an index outside the side's frames, or when the cut fails.
     */
    fun frame(sheet: ImageBitmap, side: Office.Side, i: Int): ImageBitmap? {
        val cutter = cut ?: return null
        // Checked before the lock so a bad index never creates a cache entry.
        if (i !in 0 until side.count) return null
        synchronized(frames) {
            if (sides.put(sheet, side) != side) frames[sheet] = arrayOfNulls(side.count)
            return frames.getOrPut(sheet) { arrayOfNulls(side.count) }
                .let {
                    // A failed or throwing cut leaves the slot null, so the next call tries again.
                    it[i] ?: runCatching {
                        cutter(sheet, side.x(i), side.y(i), side.w(i), side.h(i))
                    }.getOrNull()?.also { cut -> it[i] = cut }
                }
        }
    }

    /** The picture's parts if they are loaded RIGHT NOW; never decodes. */
    fun partsNow(picture: OfficeIso.Picture): Map<String, ImageBitmap>? = synchronized(maps) { maps[picture] }

    /** A picture's parts, loading them if they are not already cached. */
    fun load(picture: OfficeIso.Picture): Map<String, ImageBitmap> {
        partsNow(picture)?.let { return it }
        // The decode happens OUTSIDE the lock: a competing writer may win the put,
        // and the lock never spans a decode.
        val cut = picture.levels.flatMap(OfficeIso.Level::parts)
            .mapNotNull { part -> load(part.file)?.let { part.file to it } }
            .toMap()
        // If another caller stored parts first, theirs are kept and returned, and this decode is
        // dropped.
        return synchronized(maps) { maps.getOrPut(picture) { cut } }
    }

    /** Takes a hold on [picture]'s art so that [release] keeps it. */
    fun hold(picture: OfficeIso.Picture) { synchronized(maps) { holders[picture] = (holders[picture] ?: 0) + 1 } }

    /** …and hands it back, never going below zero. */
    fun unhold(picture: OfficeIso.Picture) = synchronized(maps) {
        // An unhold with no matching hold stays at zero instead of going negative.
        holders[picture] = ((holders[picture] ?: 0) - 1).coerceAtLeast(0)
    }

    /** Drops a picture's parts unless it is the single picture or still held. */
    fun release(picture: OfficeIso.Picture) = synchronized(maps) {
        // The single picture is never dropped, whatever its hold count.
        if (picture == OfficeIso.SINGLE) return@synchronized
        if ((holders[picture] ?: 0) == 0) maps.remove(picture)
    }

    /** Release every unheld picture. */
    fun trim() {
        // Keys are copied under the lock, then each release takes the lock again, so the map is
        // never changed while being iterated.
        synchronized(maps) { maps.keys.toList() }.forEach(::release)
    }

    /** The single picture's layer bitmaps, null where they are not loaded. */
    val layers: List<ImageBitmap?>
        get() {
            val pixels = partsNow(OfficeIso.SINGLE)
            // The list always has one entry per layer, all null when the single picture is not
            // loaded.
            return OfficeIso.LAYERS.map { pixels?.get(it.file) }
        }
}
