// Stand-in for the company host the program talks to: the Nostr relay over WebSocket, its NIP-11
// document, the KAGE HTTP API, the Blossom media endpoints and (for desktop/Translator.kt) a
// translation endpoint, all on one port. The relay's rules live in Relay.kt.
//
//   java -cp ... stubs.HostServerKt --port 7777 --data DIR     starts it (first start prints the owner's invite)
//   java -cp ... stubs.HostServerKt --port 7777 --data DIR --invite [admin]   prints a fresh invite link
package stubs

import com.syvilix.buzzassistant.nostr.Event
import com.syvilix.buzzassistant.nostr.Hex
import com.syvilix.buzzassistant.nostr.sha256
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.request.uri
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.receive
import io.ktor.server.request.receiveParameters
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.Base64

fun main(args: Array<String>) {
    fun arg(name: String) = args.indexOf(name).takeIf { it >= 0 }?.let { args.getOrNull(it + 1) }
    val port = arg("--port")?.toInt() ?: 7777
    val host = arg("--host") ?: "127.0.0.1"
    val relay = Relay(File(arg("--data") ?: "hostdata"))
    val base = "http://$host:$port/invite/"
    if ("--invite" in args) {
        println(base + relay.mintInvite(if (arg("--invite") == "admin") "admin" else "member"))
        return
    }
    if (relay.roles().isEmpty()) {
        println("Owner invite: " + base + (relay.ownerInvite() ?: relay.createCompany()))
    }
    println("Relay ws://$host:$port  (relay pubkey ${relay.self})")
    hostServer(relay, host, port).start(wait = true)
}

private val BLOB = Regex("[0-9a-f]{64}(\\.\\w{1,8})?")

fun hostServer(relay: Relay, host: String, port: Int) = embeddedServer(CIO, port = port, host = host) {
    install(WebSockets)
    val blobs = File(relay.dataDir, "blobs").apply { mkdirs() }
    routing {
        webSocket("/") {
            val c = Relay.Conn(call.request.headers[HttpHeaders.Host].orEmpty())
            val writer = launch {
                for (m in c.out) send(Frame.Text(m))
                close()
            }
            relay.connected(c)
            try {
                for (f in incoming) if (f is Frame.Text) relay.onMessage(c, f.readText())
            } finally {
                relay.gone(c)
                writer.cancel()
            }
        }
        get("/") {
            if (call.request.headers[HttpHeaders.Accept]?.contains("application/nostr+json") == true) {
                val doc = JSONObject().put("name", "stand-in relay").put("self", relay.self).put("pubkey", relay.self)
                    .put("supported_nips", JSONArray(listOf(1, 11, 29, 42, 43, 50))).put("software", "stubs.HostServer")
                call.respondText(doc.toString(), ContentType.parse("application/nostr+json"))
            } else call.respondText("Stand-in company host. Open the program and paste an invite link.")
        }
        post("/api/invites/claim") { call.kage(relay) { pk, body -> relay.claim(pk!!, body.getString("code")).put("host", call.host()) } }
        post("/api/kage/account") { call.kage(relay) { pk, body -> relay.saveAccount(pk!!, body); JSONObject().put("ok", true) } }
        post("/api/kage/login") { call.kage(relay, auth = false) { _, body -> relay.login(body) } }
        post("/api/invites") {
            call.kage(relay) { pk, body ->
                if (relay.role(pk) !in setOf("owner", "admin")) throw Refused(403, "must be admin or owner")
                // A host PC asks for its assistants' invites with "role": "assistant".
                val role = if (body.optString("role") == "assistant") "assistant" else "member"
                val code = relay.mintInvite(role, body.optLong("ttl_secs", 604800), body.optInt("max_uses", 1))
                JSONObject().put("url", "http://${call.host()}/invite/$code").put("code", code)
            }
        }
        post("/events") {
            call.kage(relay) { pk, body ->
                val msg = relay.publish(Event.parse(body), pk!!)
                JSONObject().put("accepted", true).put("message", msg)
            }
        }
        post("/query") {
            call.kage(relay, array = true) { pk, body ->
                val fs = body.getJSONArray("filters")
                if (relay.role(pk) == null) throw Refused(403, "restricted: not a relay member")
                JSONArray(relay.query(pk!!, (0 until fs.length()).map { fs.getJSONObject(it) }).map { JSONObject(it.toJson()) })
            }
        }
        for (path in listOf("/upload", "/media/upload")) put(path) {
            val bytes = call.receive<ByteArray>()
            val sha = Hex.encode(sha256(bytes))
            val auth = runCatching {
                Event.parse(JSONObject(String(Base64.getUrlDecoder().decode(call.request.headers[HttpHeaders.Authorization]!!.removePrefix("Nostr ").trim()))))
            }.getOrNull()
            val why = when {
                auth == null || auth.kind != 24242 || !Event.verified(auth) -> "invalid Blossom auth"
                auth.tag("t")?.getOrNull(1) != "upload" || auth.tag("x")?.getOrNull(1) != sha -> "auth is not for this upload"
                (auth.tag("expiration")?.getOrNull(1)?.toLongOrNull() ?: 0) < System.currentTimeMillis() / 1000 -> "auth expired"
                relay.role(auth.pubkey) == null -> "not a relay member"
                else -> null
            }
            if (why != null) return@put call.respondText(JSONObject().put("error", why).toString(), ContentType.Application.Json, HttpStatusCode.Unauthorized)
            val type = call.request.headers[HttpHeaders.ContentType] ?: "application/octet-stream"
            File(blobs, sha).writeBytes(bytes)
            File(blobs, "$sha.type").writeText(type)
            val d = JSONObject().put("url", "http://${call.host()}/$sha").put("sha256", sha).put("size", bytes.size)
                .put("type", type).put("uploaded", System.currentTimeMillis() / 1000)
            call.respondText(d.toString(), ContentType.Application.Json)
        }
        get("/{blob}") {
            val name = call.parameters["blob"].orEmpty()
            val f = File(blobs, name.substringBefore('.'))
            if (!BLOB.matches(name) || !f.exists()) return@get call.respondText("not found", status = HttpStatusCode.NotFound)
            call.respondBytes(f.readBytes(), ContentType.parse(File(blobs, "${f.name}.type").readText()))
        }
        post("/translate_a/single") {
            val tl = call.request.queryParameters["tl"] ?: "en"
            call.respondText(standInTranslation(call.receiveParameters()["q"].orEmpty(), tl), ContentType.Application.Json)
        }
    }
}

private fun ApplicationCall.host() = request.headers[HttpHeaders.Host].orEmpty()

/**
 * One KAGE API call: checks the NIP-98 header when [auth] (kind 27235, its u/method/payload tags
 * for this very request), runs [f] with the caller's pubkey and the JSON body, and answers
 * `{"error":…}` with the refusal's status.
 */
private suspend fun ApplicationCall.kage(
    relay: Relay, auth: Boolean = true, array: Boolean = false,
    f: (pubkey: String?, body: JSONObject) -> Any,
) {
    val bytes = receive<ByteArray>()
    val (status, out) = try {
        val pk = if (!auth) null else {
            val e = runCatching {
                Event.parse(JSONObject(String(Base64.getDecoder().decode(request.headers[HttpHeaders.Authorization]!!.removePrefix("Nostr ").trim()))))
            }.getOrNull()
            val now = System.currentTimeMillis() / 1000
            when {
                e == null || e.kind != 27235 || !Event.verified(e) -> throw Refused(401, "invalid NIP-98 auth")
                // Only the host and path of the u tag are compared, and the scheme is dropped
                // first. An http or https URL for this request therefore both pass, whereas NIP-98
                // has servers match the whole absolute URL.
                e.tag("u")?.getOrNull(1)?.substringAfter("://") != host() + request.uri -> throw Refused(401, "NIP-98 u tag is not this URL")
                e.tag("method")?.getOrNull(1) != "POST" -> throw Refused(401, "NIP-98 method is not POST")
                // A NIP-98 event without a payload tag gives null here and is refused. NIP-98 only
                // says clients should add the payload hash and servers may check it.
                e.tag("payload")?.getOrNull(1) != Hex.encode(sha256(bytes)) -> throw Refused(401, "NIP-98 payload is not this body")
                Math.abs(e.createdAt - now) > 60 -> throw Refused(401, "NIP-98 auth too old")
            }
            e.pubkey
        }
        val text = String(bytes)
        val body = try {
            if (array) JSONObject().put("filters", JSONArray(text)) else JSONObject(text)
        } catch (_: Exception) { throw Refused(400, "invalid: body is not JSON") }
        200 to f(pk, body).toString()
    } catch (r: Refused) {
        r.status to JSONObject().put("error", r.message).put("accepted", false).put("message", r.message).toString()
    } catch (e: Exception) {
        400 to JSONObject().put("error", "invalid: ${e.message}").toString()
    }
    respondText(out, ContentType.Application.Json, HttpStatusCode.fromValue(status))
}
