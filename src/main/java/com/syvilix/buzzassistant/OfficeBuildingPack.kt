package com.syvilix.buzzassistant

import com.syvilix.buzzassistant.nostr.Event
import com.syvilix.buzzassistant.nostr.Hex
import com.syvilix.buzzassistant.nostr.Keys
import com.syvilix.buzzassistant.nostr.Nip44
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipFile
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.flow.MutableStateFlow
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * The whole building as one zip per company: the floors' art, the people's
 * pictures and the team's rules. An office owner offers it in a kind-30078
 * event; the newest offer wins.
 */
object OfficeBuildingPack {
    const val D = "kage-office-building"                // the kind-30078 event's d tag
    const val V = 1                                     // manifest.json's v
    const val LAYOUT = "two-floors-1127"                // the grid the rules' coordinates mean
    /** Checked where the bytes arrive: the offer's size, the zip and what it unpacks to. */
    const val MAX_BYTES = 20L * 1024 * 1024
    const val MAX_FILES = 64
    const val EVERY_SECS = 6L * 3600
    /** Between checks while a host has no pack and was not refused. */
    const val NONE_EVERY_SECS = 600L
    /** The current-pointer file in a host's directory. */
    const val CURRENT = "current"
    /** The in-zip names both sides write and read. */
    const val TEAM = "team.json"
    const val MANIFEST = "manifest.json"
    /**
     * What `install` is willing to put on disk. `install` is reachable with
     * bytes it did not make — the publish check passes one straight through,
     * and the download path gets a blob off the wire — so the allowlist has
     * to hold at this door and not only at the packer's.
     */
    private val NAME = Regex("(?:manifest|team)\\.json|LICENSES\\.txt|" +
        "building_[a-z0-9_]+\\.webp|p_[a-z0-9_]+\\.(?:png|webp)")

    /** 12-byte IV plus the 16-byte GCM tag: what a sealed file is bigger by. */
    const val SEAL_OVERHEAD = 12L + 16L

    /** The directory packs are kept in. Null until set. */
    @Volatile var root: File? = null

    /** The current company's installed pack, or null. */
    val state = MutableStateFlow<Pack?>(null)

    /** Hosts already looked up on disk this session. */
    private val looked = Collections.synchronizedSet(HashSet<String>())

    private val packs = ConcurrentHashMap<String, Pack>()
    private val checkedAt = ConcurrentHashMap<String, Long>()        // host -> time of the last check
    @Volatile internal var testAsKage = false
    /** File in a host's directory holding the last check time, followed by
     *  REFUSED when that check was refused. */
    private const val CHECKED = "checked"
    private const val REFUSED = "refused"
    /** Hosts whose last check this session was refused. */
    private val refusedHosts = Collections.synchronizedSet(HashSet<String>())

    /** "a pack went up", carrying who signed it. */
    data class Offer(
        val sha256: String,
        val size: Long,
        val url: String,
        val createdAt: Long,
        val pubkey: String,
        /** The bytes that live at [url]: the plaintext's own, for an unsealed
         *  offer; the sealed blob's, for one that carries [key]. */
        val blobSha: String = sha256,
        val blobSize: Long = size,
        /** Base64 AES-256 key for a sealed offer. Null = raw zip. */
        val key: String? = null,
    )

    /** An installed pack: the floors' art, the team parsed, all on disk. */
    class Pack(val host: String, val sha: String, val dir: File, val team: Team) {
        /** A shipped picture in the pack, png before webp; its name goes
         *  through the same allowlist as the install did. */
        fun picture(name: String): File? = listOf("png", "webp")
            .map { File(dir, "$name.$it") }
            .firstOrNull { allowedName(it.name) && it.isFile }
    }

    /** Thrown with a reason a human could act on. */
    class Refused(message: String) : Exception(message)

    // --- The allowlist -----------------------------------------------------

    /** manifest/team/LICENSES, the buildings' floor tilesets, and the people:
     *  nothing else is in there, or is allowed in. */
    fun allowedName(n: String): Boolean = NAME.matches(n)

    /** The floor tilesets' file names, from every level's parts in OfficeIso.BUILDING. */
    val FLOORS: List<String>
        get() = OfficeIso.BUILDING.levels.flatMap { it.parts }.map { "${it.file}.webp" }

    // --- Parse the event ---------------------------------------------------

    /** Only (30078, kage-office-building). Foreign fields are ignored, but a
     *  wrong-type required field rejects the offer. Sealed offers need
     *  [reader]; without it they give null. */
    fun parse(ev: Event, reader: Keys? = null): Offer? = runCatching {
        if (ev.kind != 30078) return null
        if (ev.tag("d")?.getOrNull(1) != D) return null
        val outer = JSONObject(ev.content)
        val o = if (outer.optJSONObject("enc") != null) {
            val kp = reader ?: return null                  // we cannot open it
            // The enc object maps each recipient's pubkey to its own NIP-44 ciphertext; only our
            // entry is read.
            val mine = outer.optJSONObject("enc")!!.optString(kp.pubkeyHex, "")
            if (mine.isEmpty()) return null                 // not addressed to us
            // Decrypted with the conversation key shared with the event's signer, so only that
            // signer's offer opens.
            JSONObject(Nip44.decrypt(mine, kp.conversationKey(ev.pubkey)))
        } else outer
        if (o.optInt("v", 0) != V || o.optString("layout") != LAYOUT) return null
        val sha = o.optString("sha256").lowercase()
        val size = o.optLong("size", -1)
        val url = o.optString("url")
        // The size bound uses the plaintext size, so an offer over 20 MB is dropped before any
        // download.
        if (!sha.matches(Regex("[0-9a-f]{64}")) || size <= 0 || size > MAX_BYTES) return null
        val httpUrl = url.toHttpUrlOrNull() ?: return null
        if (httpUrl.scheme != "https" && httpUrl.scheme != "http") return null
        val key = o.optString("key")
        // A key without a valid bsha/bsize is refused here, not discovered after
        // a download that then has nothing to open with.
        if (key.isEmpty()) return Offer(sha, size, url, ev.createdAt, ev.pubkey)
        val bsha = o.optString("bsha").lowercase()
        val bsize = o.optLong("bsize", -1)
        // A key that is not valid Base64 throws, and runCatching turns that into null.
        if (Base64.getDecoder().decode(key).size != 32 ||
            !bsha.matches(Regex("[0-9a-f]{64}")) || bsize != size + SEAL_OVERHEAD) return null
        Offer(sha, size, url, ev.createdAt, ev.pubkey, bsha, bsize, key)
    }.getOrNull()

    /** The newest offer, by created_at, among verified events of office owners
     *  that parse. */
    fun newest(events: List<Event>, reader: Keys? = null): Offer? =
        events.filter { Company.isOfficeOwner(it.pubkey) && Event.verified(it) }
            .sortedByDescending { it.createdAt }
            .firstNotNullOfOrNull { parse(it, reader) }

    /** Build the plain offer event, d-tagged so the relay keeps one per pack. */
    fun event(keys: Keys, url: String, sha256: String, size: Long, now: Long = System.currentTimeMillis() / 1000): Event {
        val o = JSONObject().put("v", V).put("layout", LAYOUT)
            .put("sha256", sha256).put("size", size).put("url", url)
        val imeta = listOf("imeta", "url $url", "m application/zip", "x $sha256", "size $size")
        return Event.sign(
            keys, 30078, listOf(listOf("d", D), imeta), o.toString(), now,
        )
    }

    /**
     * The sealed offer: its content NIP-44 encrypted once per distinct
     * recipient; the imeta tag names the sealed blob.
     */
    fun sealedEvent(
        keys: Keys, offer: Offer, to: Collection<String>, now: Long = System.currentTimeMillis() / 1000
    ): Event {
        val inner = JSONObject().put("v", V).put("layout", LAYOUT)
            .put("sha256", offer.sha256).put("size", offer.size).put("url", offer.url)
            .put("bsha", offer.blobSha).put("bsize", offer.blobSize).put("key", offer.key).toString()
        val enc = JSONObject().apply {
            // distinct() keeps a repeated recipient from being encrypted twice; a JSON key can
            // hold only one value anyway.
            for (pk in to.distinct()) put(pk, Nip44.encrypt(inner, keys.conversationKey(pk)))
        }
        val outer = JSONObject().put("enc", enc).toString()
        val imeta = listOf(
            "imeta", "url ${offer.url}", "m application/octet-stream",
            "x ${offer.blobSha}", "size ${offer.blobSize}"
        )
        return Event.sign(keys, 30078, listOf(listOf("d", D), imeta), outer, now)
    }

    // --- Seal / open -------------------------------------------------------

    /**
     * `iv(12) || ciphertext || tag(16)` under a fresh random AES-256 key.
     * Returns the sealed file, written beside [zip], and the key in Base64.
     */
    internal fun seal(zip: File): Pair<File, String> {
        val key = ByteArray(32).also { SecureRandom().nextBytes(it) }
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        val out = File(zip.absoluteFile.parentFile, ".sealed-${System.nanoTime()}.bin")
        // The IV goes first so open can split it off at a fixed 12 bytes; doFinal appends the
        // 16-byte tag.
        out.writeBytes(iv + c.doFinal(zip.readBytes()))
        val b64 = Base64.getEncoder().encodeToString(key)
        // The raw key is zeroed once its Base64 copy exists; only that string leaves this
        // function.
        key.fill(0)
        return out to b64
    }

    /**
     * Reverse of [seal]. Returns a zip file to feed [install]; it does NOT
     * delete [sealed] — the caller owns that file (see [download]). A blob
     * that does not open is [Refused].
     */
    internal fun open(sealed: File, key: String): File {
        val b = sealed.readBytes()
        // Anything shorter than IV plus tag cannot hold a valid GCM message.
        if (b.size < SEAL_OVERHEAD) throw Refused("sealed blob too short")
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.DECRYPT_MODE, SecretKeySpec(Base64.getDecoder().decode(key), "AES"),
            GCMParameterSpec(128, b, 0, 12))
        val plain = try { c.doFinal(b, 12, b.size - 12) }
        catch (e: AEADBadTagException) { throw Refused("sealed blob does not open") }
        val out = File(sealed.absoluteFile.parentFile, ".opened-${System.nanoTime()}.zip")
        out.writeBytes(plain)
        return out
    }

    // --- Install -----------------------------------------------------------

    /** Who gets a pack at all: a company that keeps an office and has a relay. */
    fun wanted(company: Company = Company.current): Boolean =
        company.office && company.relayHost.isNotEmpty()

    /** The current company's pack: from the state, the cache, or — once a
     *  session per host — from disk. */
    fun current(): Pack? {
        val company = Company.current
        if (!wanted(company)) return null
        val host = company.relayHost
        // A state left over from another company is skipped, not returned.
        state.value?.let { if (it.host == host) return it }
        packs[host]?.let { state.value = it; return it }
        val r = root ?: return null
        // Disk is read at most once per host per session; after a miss, only refresh or install
        // fills the cache.
        if (!looked.add(host)) return null
        val pack = loadFromDisk(r, host) ?: return null
        packs[host] = pack
        state.value = pack
        return pack
    }

    fun team(): Team? = current()?.team

    private fun hostDir(root: File, host: String): File =
        File(root, host.replace(Regex("[^A-Za-z0-9._-]"), "_"))

    /**
     * Read and validate what the disk holds: the current pointer, the floors'
     * files and the team file. Anything missing or unreadable gives null.
     */
    fun loadFromDisk(root: File, host: String): Pack? = runCatching {
        val dir = hostDir(root, host)
        val cur = File(dir, CURRENT)
        if (!cur.isFile) return null
        val sha = cur.readText().trim()
        if (!sha.matches(Regex("[0-9a-f]{64}"))) return null
        val d = File(dir, sha)
        if (FLOORS.any { !File(d, it).isFile }) return null
        val team = Team.parse(File(d, TEAM).readText()) ?: return null
        Pack(host, sha, d, team)
    }.onFailure { ErrorLog.write("office building pack unreadable", it) }.getOrNull()

    /**
     * Check everything the offer promised before anything touches the live
     * directory, unpack into a temporary directory, and only then move it into
     * place with ATOMIC_MOVE. The current pointer is replaced last, then older
     * versions are deleted.
     */
    fun install(root: File, host: String, offer: Offer, zip: File): Pack {
        // The size is checked before hashing, so a wrong-sized file is refused without reading it
        // all.
        if (zip.length() != offer.size)
            throw Refused("size ${zip.length()} is not the offer's ${offer.size}")
        // This matters when the offer is built locally, as in publish, where the offer's size is
        // simply the file's own.
        if (zip.length() > MAX_BYTES) throw Refused("too big: ${zip.length()}")
        val sha = sha256Hex(zip)
        if (sha != offer.sha256)
            throw Refused("sha256 $sha is not the offer's ${offer.sha256}")
        val dir = hostDir(root, host)
        dir.mkdirs()
        val tmp = File(dir, ".unpack-${System.nanoTime()}")
        try {
            tmp.mkdirs()
            ZipFile(zip).use { z ->
                val entries = z.entries().toList()
                // Counted before anything is written, so a zip with many entries is refused up
                // front.
                if (entries.size > MAX_FILES) throw Refused("${entries.size} files, more than $MAX_FILES")
                var total = 0L
                val seen = HashSet<String>()
                for (e in entries) {
                    // The allowlist has no slash or "..", so no entry can write outside tmp or
                    // into a subdirectory.
                    if (e.isDirectory || !allowedName(e.name)) throw Refused("name not allowed: ${e.name.take(80)}")
                    // A name twice would overwrite the first copy with different bytes than the
                    // ones that were checked.
                    if (!seen.add(e.name)) throw Refused("twice: ${e.name}")
                    val out = File(tmp, e.name)
                    out.outputStream().use { o ->
                        z.getInputStream(e).use { i ->
                            val buf = ByteArray(65536); var n: Int
                            while (i.read(buf).also { n = it } >= 0) {
                                // The running total covers every entry, so the 20 MB limit bounds
                                // the whole unpack, not each file, whatever the zip headers claim.
                                total += n; if (total > MAX_BYTES) throw Refused("more than $MAX_BYTES unpacked")
                                o.write(buf, 0, n)
                            }
                        }
                    }
                }
            }
            // The manifest, floors and team are checked in tmp, before the live directory changes.
            val manifest = runCatching { JSONObject(File(tmp, MANIFEST).readText()) }.getOrNull()
                ?: throw Refused("no manifest.json")
            if (manifest.optInt("v", 0) != V || manifest.optString("layout") != LAYOUT)
                throw Refused("manifest is not v$V $LAYOUT")
            FLOORS.firstOrNull { !File(tmp, it).isFile }?.let { throw Refused("no $it") }
            val teamFile = File(tmp, TEAM)
            val team = (if (teamFile.isFile) Team.parse(teamFile.readText()) else null)
                ?: throw Refused("no team.json v$V")
            val target = File(dir, sha)
            // A leftover directory with this sha would stop the move; its content is replaced by
            // the freshly checked copy.
            if (target.exists()) target.deleteRecursively()
            // The whole checked tree appears under its sha in one step; a crash before this leaves
            // only a .unpack- directory that the finally removes.
            Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE)
            val pointer = File(dir, ".current-${System.nanoTime()}")
            // The pointer is written to a temp name and moved over CURRENT, so a reader sees
            // either the old sha or the new one, never a half-written file. It goes after the tree
            // move, so it never names a directory that is not yet in place.
            pointer.writeText(sha)
            Files.move(pointer.toPath(), File(dir, CURRENT).toPath(),
                StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
            // Only directories are swept, so CURRENT, CHECKED and the dot-files stay. The sha just
            // installed is kept; every older version goes.
            dir.listFiles()?.filter { it.isDirectory && it.name != sha }?.forEach { it.deleteRecursively() }
            return Pack(host, sha, target, team)
        } finally {
            // After a successful move, tmp no longer exists; on any refusal the partial unpack is
            // removed.
            if (tmp.exists()) tmp.deleteRecursively()
        }
    }

    // --- Refresh -----------------------------------------------------------

    /**
     * Check the relay for a newer pack and install it: every NONE_EVERY_SECS
     * while the host has no pack and was not refused, else every EVERY_SECS.
     * Failures are logged, not retried inside the call.
     */
    @Synchronized
    fun refresh(http: OkHttpClient, keys: Keys, company: Company = Company.current, now: Long = System.currentTimeMillis() / 1000) {
        if (!wanted(company)) return
        val r = root ?: return
        val host = company.relayHost
        val dir = hostDir(r, host)
        // The file holds "<seconds>" or "<seconds> refused".
        val saved = runCatching { File(dir, CHECKED).readText().trim().split(' ') }.getOrNull()
        // Memory first, then the checked file, so the wait survives a restart.
        val last = checkedAt[host] ?: saved?.firstOrNull()?.toLongOrNull()
        // A host that has nothing installed is asked promptly; everyone else on
        // the slower clock.
        val none = packs[host] == null && loadFromDisk(r, host) == null && host !in refusedHosts
        // Remembered across sessions too: a host refused last time waits the long way.
        val refused = saved?.getOrNull(1) == REFUSED
        // Example: no pack and not refused gives 600 s between checks; otherwise 6 * 3600 = 21600
        // s.
        val every = if (none && !refused) NONE_EVERY_SECS else EVERY_SECS
        // The range check also treats a last time in the future (a clock that went back) as due,
        // so a bad checked file cannot stall refreshes forever.
        if (last != null && now - last in 0 until every) {
            current()                               // warm the memory from disk
            return
        }
        try {
            val filter = JSONObject()
                .put("kinds", JSONArray().put(30078))
                .put("#d", JSONArray().put(D))
                .put("authors", JSONArray(Company.officeOwnerKeys().toList()))
                .put("limit", 20)
            val offer = newest(KageApi(http).query(company.relayHttp, keys, filter), keys)
            val have = loadFromDisk(r, host)
            // An offer whose sha matches what is on disk is not downloaded again.
            val pack = if (offer != null && offer.sha256 != have?.sha) {
                val zip = download(http, keys, company, offer, dir)
                try { install(r, host, offer, zip) } finally { zip.delete() }
            } else have
            looked.add(host)
            pack?.let { packs[host] = it }
            // The state only follows this host if it is still the current company's; a company
            // switch during the fetch must not show another company's pack.
            if (pack != null && Company.current.relayHost == host) state.value = pack
            markChecked(dir, host, now, refused = false)
        } catch (e: Refused) {
            ErrorLog.write("office building pack refused: ${e.message}")
            // A refusal is remembered, so a host whose offer keeps failing checks waits EVERY_SECS
            // instead of refetching a bad pack every 600 s.
            markChecked(dir, host, now, refused = true)
        } catch (e: Exception) {
            ErrorLog.write("office building pack: ${e.message}")
        }
    }

    /** Record that this host was checked, in memory and in its checked file. */
    private fun markChecked(dir: File, host: String, now: Long, refused: Boolean) {
        checkedAt[host] = now
        if (refused) refusedHosts.add(host) else refusedHosts.remove(host)
        runCatching { dir.mkdirs(); File(dir, CHECKED).writeText(if (refused) "$now $REFUSED" else "$now") }
    }

    /**
     * Only the company's own relay host, over the relay's own scheme: the
     * download sends an auth header there.
     */
    fun fromCompany(company: Company, url: String): Boolean {
        val u = url.toHttpUrlOrNull() ?: return false
        // The port is dropped from relayHost before comparing, since HttpUrl.host carries no port.
        return u.host == company.relayHost.substringBefore(':') &&
            u.scheme == company.relayHttp.substringBefore("://")
    }

    /**
     * Fetch the offer's bytes whole, opening the envelope when there is one.
     * Returns a raw zip for [install]; the caller owns the file and deletes it.
     * Oversized is refused from the Content-Length and from the bytes.
     */
    internal fun download(http: OkHttpClient, keys: Keys, company: Company, offer: Offer, dir: File): File {
        val url = offer.url.toHttpUrlOrNull() ?: throw Refused("bad url")
        if (!fromCompany(company, offer.url))
            throw Refused("not this company's server over its own scheme: ${url.scheme}://${url.host}")
        // Authorized against the blob at the URL, whose hash is the blob's own.
        val auth = Blossom(keys, company.relayHttp).authHeader("get", offer.blobSha)
        dir.mkdirs()
        val out = File(dir, ".download-${System.nanoTime()}.zip")
        try {
            http.newCall(
                Request.Builder().url(url).header("Authorization", auth).build(),
            ).execute().use { resp ->
                if (!resp.isSuccessful) throw IOException("download HTTP ${resp.code}")
                val body = resp.body ?: throw IOException("download: no body")
                // The plaintext limit plus the seal's IV and tag.
                val limit = minOf(offer.blobSize, MAX_BYTES + SEAL_OVERHEAD)
                // contentLength is -1 when unknown, which passes here; the streaming count below
                // still enforces the limit.
                if (body.contentLength() > limit)
                    throw Refused("download is ${body.contentLength()} bytes, more than $limit")
                out.outputStream().use { o ->
                    body.byteStream().use { i ->
                        val buf = ByteArray(65536); var n = 0; var total = 0L
                        while (i.read(buf).also { n = it } >= 0) {
                            total += n
                            if (total > limit) throw Refused("download is more than $limit bytes")
                            o.write(buf, 0, n)
                        }
                    }
                }
            }
            // The blob's own hash, checked against the signed bsha before a
            // byte of it is decrypted.
            val key = offer.key ?: return out
            // Only sealed blobs are hashed here; a raw zip is hashed against the offer in install.
            if (sha256Hex(out) != offer.blobSha) throw Refused("blob sha256 is not the offer's")
            // The sealed file is deleted whether or not it opens; the caller gets only the opened
            // zip.
            return try { open(out, key) } finally { out.delete() }
        } catch (e: Exception) {
            // Any failure, Refused included, leaves no partial download behind.
            out.delete()
            throw e
        }
    }

    // --- Publish -----------------------------------------------------------

    /**
     * Offer a pack for the company, sealed and NIP-44 encrypted to every
     * office-owner key in one signed event. The upload is one ciphertext blob.
     * Throws [Refused] with a sentence for the user.
     */
    fun publish(
        http: OkHttpClient, keys: Keys, company: Company, zip: File, now: Long = System.currentTimeMillis() / 1000,
    ): Offer {
        if (!Company.isOfficeOwner(keys.pubkeyHex))
            throw Refused(zhEn("这把钥匙发的大楼包不会被接受", "A building pack from this key is not accepted"))
        if (zip.length() > MAX_BYTES) throw Refused(zhEn("大楼包超过 20 MB", "The building pack is over 20 MB"))
        // Install into a throwaway directory first: a pack that will not
        // install is not offered.
        val sha = sha256Hex(zip)
        val check = Files.createTempDirectory("office_building_check").toFile()
        try {
            // The throwaway install runs every check a receiver would: size, hash, names,
            // manifest, floors, team.
            install(check, "check", Offer(sha, zip.length(), "", now, keys.pubkeyHex), zip)
        } finally { check.deleteRecursively() }
        // Seal before upload: the server receives one opaque blob.
        val (sealed, key) = seal(zip)
        val offer = try {
            val bsha = sha256Hex(sealed)
            val (d, got) = Blossom(keys, company.relayHttp).putFile(http, sealed, "application/octet-stream")
            // The server names the digest it stored; it has to be the sealed file's.
            if (d.optString("sha256", got) != bsha)
                throw Refused(zhEn("服务器收到的档案对不上", "The server's copy doesn't match"))
            Offer(sha, zip.length(), d.getString("url"), now, keys.pubkeyHex, bsha, sealed.length(), key)
        } finally { sealed.delete() }
        KageApi(http).publish(
            company.relayHttp, keys,
            sealedEvent(keys, offer, Company.officeOwnerKeys(), now),
            zhEn("大楼包没发成，请稍后再试", "The building pack wasn't published, please try again later"),
        ) { code, _ -> if (code == 403) zhEn("你还不是这家公司的成员", "You're not a member of this company yet") else null }
        // Let the next refresh check this host again at once.
        checkedAt.remove(company.relayHost)
        refusedHosts.remove(company.relayHost)
        root?.let { r -> runCatching { File(hostDir(r, company.relayHost), CHECKED).delete() } }
        return offer
    }

    // --- Forget ------------------------------------------------------------

    fun forget(host: String) {
        val r = root ?: return
        runCatching { hostDir(r, host).deleteRecursively() }
            .onFailure { ErrorLog.write("office building pack forget", it) }
        // Every in-memory guard for the host goes, so current() may read the disk again.
        looked.remove(host); checkedAt.remove(host); refusedHosts.remove(host); packs.remove(host)
        if (state.value?.host == host) state.value = null
    }

    /** Clear every in-memory guard and the state, for tests. */
    internal fun resetForTest() {
        looked.clear(); checkedAt.clear(); refusedHosts.clear(); packs.clear(); state.value = null
    }

    // --- Small utilities ---------------------------------------------------

    fun sha256Hex(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { i -> val buf = ByteArray(65536); var n: Int; while (i.read(buf).also { n = it } >= 0) md.update(buf, 0, n) }
        return Hex.encode(md.digest())
    }

    // --- team.json: the rules ----------------------------------------------

    /**
     * The team's configuration: room labels and keys, the boss's desk, the
     * looks, the team's own desk sheets, and the credits of the shipped art.
     */
    class Team(
        /** Room name -> the room's label. */
        val roomLabels: Map<String, String>,
        /** Room name -> name keys, in order. */
        val roomKeys: Map<String, List<String>>,
        val exactBoss: Set<String>,
        /** Room name for [exactBoss]; BOSS when missing or unknown. */
        val exactBossRoom: String,
        /** Pairs of look names. */
        val looks: List<Pair<String, String>> = emptyList(),
        val onePieceLooks: Set<String> = emptySet(),
        val bigLooks: Set<String> = emptySet(),
        val exactLooks: Map<String, String> = emptyMap(),
        val ownDefaultFrames: Map<String, String> = emptyMap(),
        /** Look -> a mark and a number map. */
        val renumberedLooks: Map<String, Pair<String, IntArray>> = emptyMap(),
        /** Credits of the shipped art. */
        val credits: List<Office.Credit> = emptyList(),
        val propCredits: List<Office.Credit> = emptyList(),
        /** The team's own desk sheets, by name. */
        val sides: Map<String, Office.Side> = emptyMap(),
    ) {
        fun toJson(): JSONObject = JSONObject().put("v", V)
            .put("roomLabels", JSONObject(roomLabels))
            .put("roomKeys", JSONObject().apply { for ((r, ks) in roomKeys) put(r, JSONArray(ks)) })
            .put("exactBoss", JSONArray(exactBoss.toList())).put("exactBossRoom", exactBossRoom)
            .put("looks", JSONArray(looks.map { JSONArray(listOf(it.first, it.second)) }))
            .put("onePieceLooks", JSONArray(onePieceLooks.toList()))
            .put("bigLooks", JSONArray(bigLooks.toList()))
            .put("exactLooks", JSONObject(exactLooks))
            .put("ownDefaultFrames", JSONObject(ownDefaultFrames))
            .put("renumberedLooks", JSONObject().apply {
                for ((wardrobe, value) in renumberedLooks) put(
                    wardrobe,
                    JSONObject().put("mark", value.first).put("map", JSONArray(value.second.toList())),
                )
            })
            .put("credits", credits.toJson())
            .put("propCredits", propCredits.toJson())
            .put("sides", JSONObject().apply {
                for ((name, s) in sides) put(name, JSONObject()
                    .put("tall", s.tall)
                    .put("groups", JSONArray(s.groups.map {
                        JSONArray().put(it.name).put(it.count).put(it.fx)
                    }))
                    .put("idle", JSONArray(s.idle)).put("walk", JSONArray(s.walk))
                    // comma-joined, not a nested array
                    .put("rects", s.rects.joinToString(",")))
            })

        companion object {
            private fun List<Office.Credit>.toJson(): JSONArray =
                JSONArray(map { JSONArray(listOf(it.file, it.shows, it.author, it.source, it.license)) })

            /** Parse team.json. Only v1; anything unreadable gives null. */
            fun parse(text: String): Team? = runCatching {
                val o = JSONObject(text)
                if (o.optInt("v", 0) != V) return null
                val rooms = Office.Room.entries.map { it.name }.toSet()
                // A missing array gives an empty list; a wrong-typed element throws and the whole
                // parse gives null.
                fun stringList(a: JSONArray?) = (0 until (a?.length() ?: 0)).map { a!!.getString(it) }
                fun intList(a: JSONArray?) = (0 until (a?.length() ?: 0)).map { a!!.getInt(it) }
                fun stringMap(x: JSONObject?) = if (x == null) emptyMap<String, String>()
                    else x.keys().asSequence().associateWith { x.getString(it) }
                fun creditList(a: JSONArray?) = (0 until (a?.length() ?: 0)).map { a!!.getJSONArray(it) }
                    .map { c -> Office.Credit(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.optString(4, "")) }
                Team(
                    roomLabels = stringMap(o.optJSONObject("roomLabels")).filterKeys { it in rooms },
                    roomKeys = o.optJSONObject("roomKeys")?.let { x ->
                        x.keys().asSequence().filter { it in rooms }.associateWith { r -> stringList(x.getJSONArray(r)) }
                    } ?: emptyMap(),
                    exactBoss = stringList(o.optJSONArray("exactBoss")).toSet(),
                    exactBossRoom = o.optString("exactBossRoom").takeIf { it in rooms } ?: "BOSS",
                    looks = o.optJSONArray("looks")?.let { a ->
                        (0 until a.length()).map { a.getJSONArray(it) }.map { it.getString(0) to it.getString(1) }
                    } ?: emptyList(),
                    onePieceLooks = stringList(o.optJSONArray("onePieceLooks")).toSet(),
                    bigLooks = stringList(o.optJSONArray("bigLooks")).toSet(),
                    exactLooks = stringMap(o.optJSONObject("exactLooks")),
                    ownDefaultFrames = stringMap(o.optJSONObject("ownDefaultFrames")),
                    renumberedLooks = o.optJSONObject("renumberedLooks")?.let { x ->
                        x.keys().asSequence().associateWith { wardrobe ->
                            val value = x.getJSONObject(wardrobe)
                            // The map is stored as a JSON array and turned back into an IntArray.
                            value.getString("mark") to intList(value.getJSONArray("map")).toIntArray()
                        }
                    } ?: emptyMap(),
                    credits = creditList(o.optJSONArray("credits")),
                    propCredits = creditList(o.optJSONArray("propCredits")),
                    sides = o.optJSONObject("sides")?.let { x ->
                        x.keys().asSequence().mapNotNull { name -> runCatching {
                            val s = x.getJSONObject(name)
                            val ga = s.getJSONArray("groups")
                            val side = Office.Side(
                                tall = s.getInt("tall"),
                                groups = (0 until ga.length()).map { ga.getJSONArray(it) }
                                    .map { g -> Office.Group(g.getString(0), g.getInt(1), g.optBoolean(2, false)) },
                                idle = intList(s.getJSONArray("idle")),
                                walk = intList(s.getJSONArray("walk")),
                                rects = s.getString("rects").split(',').map { it.trim().toInt() }.toIntArray(),
                            )
                            // A malformed side is dropped here: six numbers a
                            // rect, and every idle and walk index in range.
                            val ok = side.rects.size == 6 * side.count &&
                                (side.idle + side.walk).all { it in 0 until side.count }
                            if (ok) name to side else null
                        }.getOrNull() }.toMap()
                    } ?: emptyMap(),
                )
            }.getOrNull()
        }
    }
}
