// Stand-in for the Techpass portal, the sign-in service the app talks to: not the real service,
// a plain one that lets the app's code run. Its state lives in memory, starting from seed.json
// beside it; every answer is computed from the request. Start it alone with
//   mvn -q compile exec:java -Dexec.mainClass=portal.PortalStubKt -Dexec.args=8080
package portal

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random

class PortalStub(seed: File = File("stubs/portal/seed.json"), port: Int = 0) {

    private class Session(val oturum: String, val userId: Int, val app: JsonObject?, val ua: String)

    private val data = Gson().fromJson(seed.readText(), JsonObject::class.java)
    private val users = data.getAsJsonArray("users").map { it.asJsonObject }
    private val apps = data.getAsJsonArray("apps").map { it.asJsonObject }
    private val notifications = data.getAsJsonArray("notifications").map { it.asJsonObject }
    private val sessions = mutableListOf<Session>()
    private val avatars = HashMap<Int, ByteArray>()
    private val newPasswords = HashMap<String, String>()

    /** The codes "sent by e-mail", by TC number. */
    val codes = ConcurrentHashMap<String, String>()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/") { exchange -> reply(exchange) }
    }

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun reply(exchange: HttpExchange) {
        val answer = try {
            answer(exchange)
        } catch (e: Exception) {
            e.printStackTrace()
            500 to e.toString()
        }
        val (type, bytes) = when (val body = answer.second) {
            is ByteArray -> "image/jpeg" to body
            is JsonElement -> "application/json; charset=utf-8" to body.toString().toByteArray()
            else -> "text/plain; charset=utf-8" to body.toString().toByteArray()
        }
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(answer.first, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun answer(exchange: HttpExchange): Pair<Int, Any> {
        val path = exchange.requestURI.path
        val body = exchange.requestBody.readBytes()
        val contentType = exchange.requestHeaders.getFirst("Content-Type") ?: ""
        val params = parseForm(exchange.requestURI.rawQuery) +
                if (contentType.startsWith("application/x-www-form-urlencoded")) parseForm(String(body)) else emptyMap()
        val host = "http://" + exchange.requestHeaders.getFirst("Host")
        println("portal: $path")

        when (path) {
            "/PortalApi/Login/loginTechPass" -> {
                val user = users.find { it["TCKIMLIKNO"].asString == params["TCKIMLIKNO"] && it["SIFRE"].asString == params["SIFRE"] }
                    ?: return 200 to error("Kullanıcı adı veya şifre hatalı!")
                return 200 to userJson(user, open(user, null, exchange))
            }
            "/Api/Login/TechPassKullaniciMi" -> return 200 to users.any { it["TCKIMLIKNO"].asString == params["TCKIMLIKNO"] }.toString()
            "/PortalApi/Uygulama/SifreDegistir" -> {
                val tcNo = params["TCKIMLIKNO"] ?: ""
                // A refusal is an error reply: the app takes any text that it gets as the place the code went.
                val user = users.find { it["TCKIMLIKNO"].asString == tcNo } ?: return 400 to "Kullanıcı bulunamadı!"
                if (params["SIFRE"].isNullOrEmpty() || params["SIFRE"] != params["SIFRE_TEKRAR"]) return 400 to "Şifreler aynı olmalıdır!"
                codes[tcNo] = Random.nextInt(100000, 1000000).toString()
                newPasswords[tcNo] = params["SIFRE"]!!
                println("portal: code ${codes[tcNo]} sent to $tcNo")
                // The code goes to a confirmed e-mail address, else to the phone.
                if (user["EMAIL_ONAY"].asBoolean.not()) return 200 to "*******" + user["TELEFON"].asString.takeLast(4)
                val email = user["EMAIL"].asString
                return 200 to email.take(1) + "***@" + email.substringAfter("@")
            }
            "/PortalApi/Uygulama/SifreDegistirOnayKod" -> {
                val tcNo = params["TCKIMLIKNO"] ?: ""
                val user = users.find { it["TCKIMLIKNO"].asString == tcNo }
                // A code is good for one try.
                val code = codes.remove(tcNo)
                if (user == null || code == null || code != params["SIFRE_ONAYKOD"] || newPasswords[tcNo] != params["SIFRE"])
                    return 200 to "Onay kodu hatalı!"
                user.addProperty("SIFRE", newPasswords.remove(tcNo))
                if (user["OTURUMKAPATSIFREDEGISTIR"]?.asBoolean == true) sessions.removeAll { it.userId == user["ID_KULLANICI"].asInt }
                return 200 to "true"
            }
            else -> if (path.startsWith("/images/Avatar/")) {
                return avatars[path.substringAfterLast("/").toIntOrNull()]?.let { 200 to it } ?: (404 to "")
            }
        }

        // Every other call belongs to a signed-in user's session.
        val session = sessions.find { it.oturum == params["OTURUM"] && it.userId.toString() == params["ID_KULLANICI"] }
        val user = session?.let { s -> users.find { it["ID_KULLANICI"].asInt == s.userId } }
        val stringReply = path.substringAfterLast("/") in
                setOf("OturumKapat", "AcikOturumKapat", "TumOturumKapat", "KullaniciAdDegistir", "TumOturumKapatSifreDegistir")
        if (session == null || user == null) {
            return when {
                path == "/FileUpload.ashx" -> 403 to error("Oturum geçersiz")
                stringReply -> 200 to "Oturumunuz geçersiz, lütfen tekrar giriş yapın"
                else -> 200 to error("Oturum geçersiz")
            }
        }
        val userId = session.userId
        return when (path) {
            "/PortalApi/Login/loginUygulama" -> {
                val app = apps.find { it["U_ANAHTAR"].asString == params["U_ANAHTAR"] } ?: return 200 to error("Uygulama bulunamadı!")
                200 to userJson(user, open(user, app, exchange)).apply { add("Uygulama", app) }
            }
            "/PortalApi/MainPage/UygulamaWebMobil" -> 200 to JsonArray().apply { apps.forEach { add(it) } }
            "/PortalApi/Bildirim/BildirimListe" ->
                200 to list("Bildirim", notifications.filter { it["ID_KULLANICI"].asInt == userId })
            "/PortalApi/Ayarlar/AcikOturumListe" -> 200 to list("BrowserInfo", sessions.filter { it.userId == userId && it.app != null }.map { s ->
                JsonObject().apply {
                    listOf("AD", "RESIM", "ID_UYGULAMA").forEach { add(it, s.app!![it]) }
                    addProperty("UA", s.ua)
                    addProperty("BROWSER_NAME", s.ua.substringBefore("/"))
                    addProperty("BROWSER_VERSION", s.ua.substringAfter("/", "").substringBefore(" "))
                    addProperty("BROWSER_OSNAME", Regex("\\(([^;)]+)").find(s.ua)?.groupValues?.get(1) ?: "Bilinmiyor")
                }
            })
            "/PortalApi/Ayarlar/AcikOturumKapat" -> {
                val closed = sessions.removeAll { it.userId == userId && it.app?.get("ID_UYGULAMA")?.asString == params["ID_UYGULAMA"] && it.ua == params["UA"] }
                200 to if (closed) "false" else "Oturum bulunamadı!"
            }
            "/PortalApi/Ayarlar/TumOturumKapat" -> 200 to sessions.removeAll { it.userId == userId }.not().toString()
            "/PortalApi/Login/OturumKapat" -> 200 to sessions.remove(session).not().toString()
            "/PortalApi/Ayarlar/KullaniciBilgiGetir" -> 200 to userJson(user, session.oturum)
            "/PortalApi/Ayarlar/AvatarGetir" -> 200 to JsonObject().apply { addProperty("AVATAR", if (userId in avatars) "$host/images/Avatar/$userId" else "") }
            "/PortalApi/Ayarlar/KullaniciAdDegistir" -> {
                val name = params["KULLANICIAD"]
                if (name.isNullOrBlank()) return 200 to "Kullanıcı adı boş olamaz!"
                user.addProperty("KULLANICIAD", name)
                200 to "false"
            }
            "/PortalApi/Ayarlar/TumOturumKapatSifreDegistir" -> {
                user.addProperty("OTURUMKAPATSIFREDEGISTIR", params["OTURUMKAPATSIFREDEGISTIR"] == "true")
                200 to "false"
            }
            "/FileUpload.ashx" -> {
                avatars[userId] = filePart(body, contentType) ?: return 400 to error("Dosya bulunamadı!")
                200 to JsonObject().apply { addProperty("AVATAR", "$host/images/Avatar/$userId") }
            }
            else -> 404 to error("Bilinmeyen istek: $path")
        }
    }

    /** A new session for the user, for an app or (app null) for Techpass itself. */
    private fun open(user: JsonObject, app: JsonObject?, exchange: HttpExchange): String {
        val oturum = UUID.randomUUID().toString()
        sessions.add(Session(oturum, user["ID_KULLANICI"].asInt, app, exchange.requestHeaders.getFirst("User-Agent") ?: ""))
        return oturum
    }

    private fun userJson(user: JsonObject, oturum: String) = user.deepCopy().apply {
        remove("SIFRE")
        addProperty("OTURUM", oturum)
        addProperty("OTURUMDURUM", true)
    }

    private fun error(text: String) = JsonObject().apply { addProperty("HATA", text) }

    private fun list(name: String, items: List<JsonObject>) = JsonObject().apply { add(name, JsonArray().apply { items.forEach { add(it) } }) }

    private fun parseForm(form: String?): Map<String, String> = form.orEmpty().split("&").filter { it.isNotEmpty() }
        .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8") }

    /** The bytes of the first part of a multipart body. */
    private fun filePart(body: ByteArray, contentType: String): ByteArray? {
        val boundary = contentType.substringAfter("boundary=", "").ifEmpty { return null }
        val text = String(body, Charsets.ISO_8859_1)
        val start = text.indexOf("\r\n\r\n", text.indexOf("--$boundary")).takeIf { it >= 0 }?.plus(4) ?: return null
        val end = text.indexOf("\r\n--$boundary", start).takeIf { it >= 0 } ?: return null
        return body.copyOfRange(start, end)
    }
}

fun main(args: Array<String>) {
    val portal = PortalStub(port = args.getOrNull(0)?.toInt() ?: 8080).start()
    println("Portal stand-in at ${portal.url}")
}
