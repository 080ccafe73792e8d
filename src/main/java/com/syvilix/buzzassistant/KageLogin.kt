package com.syvilix.buzzassistant

import com.syvilix.buzzassistant.nostr.Hex
import com.syvilix.buzzassistant.nostr.Nip49
import com.syvilix.buzzassistant.nostr.Scrypt

object KageLogin {
    private const val DOMAIN = "relay-host.example"
    const val MIN_PASSWORD = 12
    /** Set from the kage.plainLocal system property; permits plaintext to loopback hosts. */
    @Volatile var testBuild: Boolean = System.getProperty("kage.plainLocal") == "true"
    /**
     * Two to 32 characters, starting with a letter or digit.
     */
    private val NAME = Regex("[a-z0-9][a-z0-9._-]{1,31}")
    /**
     * A bare company name, or a full host that may carry dots and a port.
     */
    private val COMPANY = Regex("[a-z0-9][a-z0-9.:-]*")
    private val LOOPBACK = Regex("127(\\.\\d{1,3}){3}")

    // True for localhost and 127.x.x.x addresses, ignoring any port.
    fun isLocal(host: String): Boolean {
        val h = host.substringBefore(':').lowercase()
        return h == "localhost" || LOOPBACK.matches(h)
    }

    /** Plaintext is allowed only for loopback AND only in a plaintext-permitting build. */
    fun plainAllowed(host: String): Boolean = testBuild && isLocal(host)

    data class Account(val name: String, val company: String) {
        // A bare company becomes a subdomain of DOMAIN, e.g. "chen" gives
        // "chen.relay-host.example"; a dotted or ported value is used as the host itself.
        val host: String get() = if ('.' in company || ':' in company) company else "$company.$DOMAIN"
        // TLS unless plaintext is allowed for this host.
        val tls: Boolean get() = !plainAllowed(host)
        // Part of the verifier salt, so changing this format changes every stored verifier.
        override fun toString() = "$name@$company"
    }

    fun parse(typed: String): Account? {
        val raw = typed.trim().lowercase()
        if (problem(raw) != null) return null
        // Safe to destructure: problem guarantees exactly one '@'.
        val (name, company) = raw.split('@')
        return Account(name, companyOf(company))
    }

    fun companyOf(host: String): String {
        val h = host.lowercase()
        val company = h.removeSuffix(".$DOMAIN")
        // Reverses Account.host: "chen.relay-host.example" gives "chen"; a foreign host, or a
        // nested subdomain leaving a dot, is kept whole.
        return if (company == h || '.' in company || ':' in company) host.lowercase() else company
    }

    fun problem(typed: String): String? {
        val raw = typed.trim().lowercase()
        val parts = raw.split('@')
        if (parts.size != 2 || !parts[1].matches(COMPANY))
            return zhEn("请输入「帐号@公司」，例如 amy@chen",
                "Enter “account@company”, e.g. amy@chen")
        if (!NAME.matches(parts[0]))
            return zhEn("帐号只能用英文小写、数字、点、横线，2～32 个字",
                "Accounts can only use lowercase letters, numbers, dots and hyphens, 2–32 characters")
        // Loopback companies pass only in a plaintext-permitting build.
        if (isLocal(parts[1]) && !testBuild)
            return zhEn("这是本机测试用的地址，正式版不能用；请打公司名，例如 amy@chen",
                "This is a local test address and can't be used in the release version. Enter the company name, e.g. amy@chen")
        return null
    }

    /** Scrypt verifier of the password, salted with the account and "kage-login". */
    fun verifier(account: Account, password: String, logN: Int = 16): String =
        Hex.encode(
            Scrypt.derive(
                password = Nip49.passwordBytes(password),
                salt = account.toString().toByteArray(Charsets.UTF_8) + "kage-login".toByteArray(Charsets.UTF_8),
                n = 1 shl logN,
                r = 8, p = 1, dkLen = 32,
            ),
        )

    /**
     * The hint under the new account's name: how to sign in with it later, or what is wrong with
     * it. Whether the name is still free only the server knows (it answers 409 on save).
     */
    fun accountAvailability(company: Company, name: String): Hint {
        if (name.isBlank()) return Hint("以后用「帐号@公司」登入", "You'll sign in with “account@company”")
        val typed = name.trim() + "@" + companyOf(company.relayHost)
        return problem(typed)?.let { Hint(it, it) } ?: Hint("以后登入打 $typed", "Sign in later as $typed")
    }

    /** A text in both languages; [zhEn] gives the current language's. */
    class Hint(private val zh: String, private val en: String) {
        fun zhEn(): String = com.syvilix.buzzassistant.zhEn(zh, en)
    }

    fun passwordProblem(password: String): String? =
        if (password.codePointCount(0, password.length) < MIN_PASSWORD)
            zhEn("密码至少 $MIN_PASSWORD 个字", "Password must be at least $MIN_PASSWORD characters")
        else null
}
