package com.syvilix.buzzassistant

import com.syvilix.buzzassistant.OfficeSprite.Box
import com.syvilix.buzzassistant.nostr.Hex
import com.syvilix.buzzassistant.nostr.Keys
import com.syvilix.buzzassistant.nostr.Nip44
import com.syvilix.buzzassistant.nostr.sha256
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Base64
import kotlinx.coroutines.flow.MutableStateFlow
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject

/**
 * Streamed office characters: the announced sprite list per public key, the
 * cached pictures behind them, and the look names they are drawn under.
 *
 * Wire form: `by` = the sender's public key, `enc` = one NIP-44 box per
 * recipient, each `{v, list:{pk:{on,url,sha256,size,bsha,bsize,key,w,h,rows,rects,acts}}}`.
 * [Sprite.parse] checks the hard facts (hex SHAs, size limits, list lengths,
 * boxes inside the picture).
 *
 * A downloaded picture is checked against its size and SHA-256 before it is
 * stored in [dir] under a name made of that SHA.
 */
object KageSprites {

    const val V = 1

    /** The largest plaintext picture accepted. */
    const val MAX_BYTES = 8L * 1024 * 1024

    private val SAVED = Regex("[0-9a-f]{64}\\.png")

    /** Prefix of every imported look name. */
    const val LOOK = "imp_"

    /** The announced sprites, by public key. */
    val sprites = MutableStateFlow<Map<String, Sprite>>(emptyMap())
    /** The sprites whose picture is cached, by public key. */
    val ready = MutableStateFlow<Map<String, Ready>>(emptyMap())

    /** A sprite ready to draw: the look name, its judged row structure, and where its pixels live on disk. */
    class Ready(val look: String, val side: Office.Side, val file: File)

    /** One streamed sprite, as the wire carries it. */
    data class Sprite(
        val on: Boolean,
        val url: String,
        val sha256: String,
        val size: Long,
        val bsha: String,
        val bsize: Long,
        val key: String,
        val w: Int,
        val h: Int,
        val rows: List<Int>,
        val rects: List<Int>,
        val acts: List<Office.Row?>,
    ) {
        /** The rows as boxes, rects read out in row order. */
        fun boxes(): List<List<Box>> {
            var i = 0
            // i counts boxes across all rows, so row k starts at rect index 4 times the sum of the
            // earlier row counts; with rows [2,1] the third box reads rects[8..11].
            return rows.map { n -> (0 until n).map { Box(rects[4 * i], rects[4 * i + 1], rects[4 * i + 2], rects[4 * i + 3]).also { _ -> i++ } } }
        }

        fun side(): Office.Side? = OfficeSprite.side(boxes(), acts)

        /** Content-addressed look name from the owner's key, the picture SHA and the row actions. */
        fun look(pk: String): String {
            // Changing the owner, the picture or any row action yields a new name, so a cached
            // look never stands for different facts; null actions are written as "-".
            val facts = pk + "|" + sha256 + "|" + acts.joinToString(",") { it?.name ?: "-" }
            // 16 hex characters keep 64 bits of the hash.
            return LOOK + Hex.encode(facts.toByteArray().sha256()).take(16)
        }

        fun toJson(): JSONObject = JSONObject()
            .put("on", on).put("url", url).put("sha256", sha256).put("size", size)
            .put("bsha", bsha).put("bsize", bsize).put("key", key)
            .put("w", w).put("h", h)
            .put("rows", JSONArray(rows)).put("rects", JSONArray(rects))
            .put("acts", JSONArray(acts.map { it?.name ?: JSONObject.NULL }))

        companion object {
            private val HEX64 = Regex("[0-9a-f]{64}")

            /** The hard facts. Anything off returns null. */
            fun parse(o: JSONObject): Sprite? = try {
                val a = o.getJSONArray("acts")
                val s = Sprite(
                    o.optBoolean("on", true),
                    o.getString("url"), o.getString("sha256").lowercase(),
                    o.getLong("size"), o.getString("bsha").lowercase(), o.getLong("bsize"),
                    o.getString("key"), o.getInt("w"), o.getInt("h"),
                    ints(o, "rows"), ints(o, "rects"),
                    List(a.length()) { i -> if (a.isNull(i)) null else Office.Row.valueOf(a.getString(i)) },
                )
                val url = s.url.toHttpUrlOrNull() ?: return null
                val ok = (url.scheme == "https" || url.scheme == "http") &&
                    HEX64.matches(s.sha256) && HEX64.matches(s.bsha) &&
                    s.size in 1..MAX_BYTES && s.bsize == s.size + 28L &&
                    Base64.getDecoder().decode(s.key).size == 32 &&
                    s.w in 1..16384 && s.h in 1..16384 &&
                    s.rows.size in 1..20 && s.acts.size == s.rows.size && s.rows.all { it in 0..12 } &&
                    s.rects.size == 4 * s.rows.sum() &&
                    s.boxes().flatten().all { it.x >= 0 && it.y >= 0 && it.w > 0 && it.h > 0 && it.x + it.w <= s.w && it.y + it.h <= s.h }
                if (ok) s else null
            } catch (e: Throwable) {
                null
            }

            private fun ints(o: JSONObject, name: String): List<Int> {
                val a = o.getJSONArray(name)
                return List(a.length()) { a.getInt(it) }
            }
        }
    }

    /** The sprite list, encrypted to each recipient. */
    fun field(keys: Keys, list: Map<String, Sprite>, to: Collection<String>): JSONObject {
        val inner = JSONObject()
        list.forEach { (pk, s) -> inner.put(pk, s.toJson()) }
        val plain = JSONObject().put("v", V).put("list", inner).toString()
        val enc = JSONObject()
        // Duplicate recipients get one box; the sender is boxed only if listed in to.
        to.distinct().forEach { pk -> enc.put(pk, Nip44.encrypt(plain, keys.conversationKey(pk))) }
        return JSONObject().put("by", keys.pubkeyHex).put("enc", enc)
    }

    /**
     * `by` must be an office owner, otherwise the field is refused (null).
     * A missing field reads as an empty list.
     */
    fun read(field: JSONObject?, reader: Keys): Map<String, Sprite>? = runCatching {
        if (field == null) return@runCatching emptyMap()
        val by = field.optString("by")
        if (!Company.isOfficeOwner(by)) return@runCatching null
        val enc = field.optJSONObject("enc") ?: return@runCatching null
        // A field with no box for this reader is refused rather than read as empty.
        val mine = enc.optString(reader.pubkeyHex).takeIf { it.isNotEmpty() } ?: return@runCatching null
        val plain = JSONObject(Nip44.decrypt(mine, reader.conversationKey(by)))
        // A different or missing version refuses the whole field.
        if (plain.optInt("v", 0) != V) return@runCatching null
        val list = plain.optJSONObject("list") ?: return@runCatching emptyMap()
        // Entries that fail to parse are dropped one by one; the rest are kept.
        list.keys().asSequence().mapNotNull { pk ->
            val o = list.optJSONObject(pk) ?: return@mapNotNull null
            Sprite.parse(o)?.let { pk to it }
        }.toMap()
    }.getOrNull()

    /** Whether a look belongs to an imported sprite. */
    fun imported(look: String): Boolean = look.startsWith(LOOK)

    /** The look of a seat's ready sprite. */
    fun lookOf(pk: String): String? = ready.value[pk]?.look

    /** The cached picture behind a `p_imp_*` name. */
    fun picture(name: String): File? = when {
        // Only names carrying the p_ prefix before the look prefix can match.
        !name.startsWith("p_$LOOK") -> null
        else -> ready.value.values.firstOrNull { "p_${it.look}" == name }?.file
    }

    /** Last (base, ready, result) of [withSides], reused while both inputs are the same instances. */
    @Volatile private var merged: Triple<Map<String, Office.Side>, Map<String, Ready>, Map<String, Office.Side>>? = null

    /** The base sides with those of the ready sprites added on top. */
    fun withSides(base: Map<String, Office.Side>): Map<String, Office.Side> {
        val r = ready.value
        if (r.isEmpty()) return base
        val m = merged
        // Identity checks, not equality: a new map instance from either input always rebuilds the
        // merge.
        if (m != null && m.first === base && m.second === r) return m.third
        // Ready sides override base sides that share a look name.
        return (base + r.values.associate { it.look to it.side }).also { merged = Triple(base, r, it) }
    }

    /** Folder of the cached sprite pictures for a relay host. */
    fun dir(host: String): File? = OfficeBuildingPack.root?.let { File(it, "_sprites/" + host.replace(Regex("[^A-Za-z0-9._-]"), "_")) }

    /** Replaces the announced list and settles. */
    fun set(list: Map<String, Sprite>) {
        sprites.value = list
        settle()
    }

    /**
     * Publishes the enabled sprites whose picture is already cached; [ready]
     * is only replaced when the looks change.
     */
    fun settle(company: Company = Company.current) {
        // Outside an office nothing is ready, even with sprites announced.
        val next: Map<String, Ready> = if (!company.office) emptyMap() else sprites.value
            .filterValues { it.on }.mapNotNull { (pk, s) ->
                val file = File(dir(company.relayHost) ?: return@mapNotNull null, "${s.sha256}.png")
                if (!file.isFile) return@mapNotNull null
                // A sprite whose rows cannot be judged into a side is left out.
                val side = s.side() ?: return@mapNotNull null
                pk to Ready(s.look(pk), side, file)
            }.toMap()
        // Only the look names are compared, so a changed file or side under the same look keeps
        // the old map.
        if (next.mapValues { it.value.look } != ready.value.mapValues { it.value.look }) ready.value = next
    }

    /**
     * Downloads the enabled pictures that are not cached yet, checks their
     * size and SHA-256, and stores them under that SHA. Then deletes cached
     * pictures no longer announced and settles again.
     */
    fun fetch(http: OkHttpClient, keys: Keys, company: Company = Company.current) {
        if (!company.office) return
        val folder = dir(company.relayHost) ?: return

        val list = sprites.value
        // Sprites sharing a picture SHA are downloaded once.
        list.values.filter { it.on }.distinctBy { it.sha256 }.forEach { s ->
            val file = File(folder, "${s.sha256}.png")
            if (file.isFile) return@forEach
            try {
                folder.mkdirs()
                val part = OfficeBuildingPack.download(
                    http, keys, company,
                    OfficeBuildingPack.Offer(s.sha256, s.size, s.url, 0, "", s.bsha, s.bsize, s.key),
                    folder,
                )
                try {
                    // the file name is the SHA, so only a verified picture may take it
                    if (part.length() != s.size || OfficeBuildingPack.sha256Hex(part) != s.sha256) {
                        throw OfficeBuildingPack.Refused("not the picture saved")
                    }
                    Files.move(part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
                } finally {
                    // After a successful move this delete finds nothing; on failure it removes the
                    // partial download.
                    part.delete()
                }
            } catch (e: Exception) {
                ErrorLog.write("office sprite ${s.sha256.take(8)}: ${e.message}")
            }
        }

        // Delete cached pictures that no announced sprite names.
        val keep = list.values.map { "${it.sha256}.png" }.toSet()
        // Only names of 64 hex digits plus .png are touched, so scratch files like .new-*.png and
        // other files in the folder survive.
        folder.listFiles()?.filter { it.isFile && SAVED.matches(it.name) && it.name !in keep }?.forEach { it.delete() }
        settle(company)
    }

    /**
     * Seals and uploads the picture, keeps the plain copy in the local folder
     * under its SHA, and returns the sprite describing it.
     */
    fun upload(
        http: OkHttpClient,
        keys: Keys,
        company: Company,
        png: ByteArray,
        w: Int, h: Int,
        rows: List<List<Box>>,
        acts: List<Office.Row?>,
    ): Sprite {
        if (png.size.toLong() > MAX_BYTES) throw KageApi.Problem(zhEn("角色图切好后超过 8 MB，请用小一点的图", "The cut picture is over 8 MB, please use a smaller one"))
        // Without a pack root the plain copy goes to a temp folder and is not found by local or
        // settle later.
        val scratch = dir(company.relayHost) ?: Files.createTempDirectory("office_sprites").toFile()
        scratch.mkdirs()
        // The leading dot and nanoTime keep the scratch name from matching the cached-name
        // pattern, so fetch never deletes it.
        val tmp = File(scratch, ".new-${System.nanoTime()}.png").apply { writeBytes(png) }
        try {
            val sha = OfficeBuildingPack.sha256Hex(tmp)
            val (sealed, key) = OfficeBuildingPack.seal(tmp)
            val (url, bsha, bsize) = try {
                val bsha = OfficeBuildingPack.sha256Hex(sealed)
                val (desc, got) = Blossom(keys, company.relayHttp).putFile(http, sealed, "application/octet-stream")
                // the server's stored copy must be the sealed file
                if (desc.optString("sha256", got) != bsha) throw KageApi.Problem(zhEn("服务器收到的档案对不上", "The server's copy doesn't match"))
                Triple(desc.getString("url"), bsha, sealed.length().toLong())
            } finally {
                // The sealed copy is removed whether the upload succeeds or not.
                sealed.delete()
            }
            // The plain picture is stored under its own SHA, so a later fetch sees it as cached
            // and skips downloading.
            Files.move(tmp.toPath(), File(scratch, "$sha.png").toPath(), StandardCopyOption.REPLACE_EXISTING)
            return Sprite(true, url, sha, png.size.toLong(), bsha, bsize, key, w, h, rows.map { it.size }, rows.flatten().flatMap { listOf(it.x, it.y, it.w, it.h) }, acts)
        } finally {
            // After a successful move this finds nothing; otherwise it clears the scratch file.
            tmp.delete()
        }
    }

    /** The cached picture of a sprite, if present. */
    fun local(s: Sprite, company: Company = Company.current): File? = dir(company.relayHost)?.let { File(it, "${s.sha256}.png").takeIf(File::isFile) }
}
