/*
 * Turns a list of web policies into a DNS filter rule set and then gives a verdict for each
 * queried name. buildRules sorts policies by type, cleans each target with extractDomain and each
 * category with DomainCategoryMatcher, and records which policy ids were enforced or ignored. The
 * FilterRules it returns expands categories into domains once, in init. decide then checks each
 * query in a fixed order: one special name, trusted infrastructure hosts, the allow list, the
 * block, category and DoH sets, and finally a safe search rewrite. matchesDomainSuffix walks up
 * through parent domains, so one entry covers all of its subdomains.
 */
package com.taldetec

import app.guardian.DomainCategoryMatcher

object PolicyResolver {

    /**
     * decide checks these hosts before any block rule, so blocking google.com still lets
     * mtalk.google.com resolve.
     */
    val infrastructureDomains = setOf(
        "mtalk.google.com",
        "alt1-mtalk.google.com", "alt2-mtalk.google.com", "alt3-mtalk.google.com",
        "alt4-mtalk.google.com", "alt5-mtalk.google.com", "alt6-mtalk.google.com",
        "alt7-mtalk.google.com", "alt8-mtalk.google.com",
        "android.clients.google.com", "android.googleapis.com", "play.googleapis.com",
        "connectivitycheck.gstatic.com", "connectivitycheck.android.com",
        "time.android.com"
    )

    private val youtubeDomains = setOf(
        "youtube.com", "www.youtube.com", "m.youtube.com",
        "youtubei.googleapis.com", "youtube.googleapis.com",
        "www.youtube-nocookie.com"
    )

    private val bingDomains = setOf("bing.com", "www.bing.com")
    private val duckduckgoDomains = setOf("duckduckgo.com", "www.duckduckgo.com")

    /**
     * Matches what follows "google.": "com", any two-letter code, or "co."/"com." plus two
     * letters, as in "co.uk". Because of the anchors, "com.example.net" does not match.
     */
    private val googleSuffixPattern = Regex("^(com|[a-z]{2}|co\\.[a-z]{2}|com\\.[a-z]{2})$")

    /**
     * IPv4 literals are rejected by extractDomain. The pattern does not check whether each octet
     * is in range.
     */
    private val ipv4Pattern = Regex("^\\d{1,3}(\\.\\d{1,3}){3}$")
    /**
     * Matches one label of 1 to 63 characters that does not start or end with a hyphen.
     * Underscores are accepted anywhere in the label.
     */
    private val labelPattern = Regex("^[a-z0-9_]([a-z0-9_-]{0,61}[a-z0-9_])?$")

    enum class Verdict {
        ALLOW,
        BLOCK,
        SAFE_SEARCH,
        NXDOMAIN
    }

    /**
     * safeSearchHost is set only for SAFE_SEARCH. The shared instances below cover the other
     * verdicts.
     */
    data class Decision(val verdict: Verdict, val safeSearchHost: String? = null) {
        companion object {
            val allowDecision = Decision(Verdict.ALLOW)
            val blockDecision = Decision(Verdict.BLOCK)
            val nxdomainDecision = Decision(Verdict.NXDOMAIN)
        }
    }

    data class WebPolicy(
        val id: String,
        val type: String,
        val target: String?,
        val category: String?,
        val safeSearch: Boolean
    )

    class FilterRules(
        val blockedDomains: Set<String>,
        val allowedDomains: Set<String>,
        val categoryNames: Set<String>,
        val safeSearchEnabled: Boolean,
        val infrastructureDomains: Set<String> = setOf("infra.service.example")
    ) {
        /**
         * Both sets are filled once in init and only read afterwards.
         */
        private val categoryDomains = HashSet<String>()
        private val trustedDomains = HashSet<String>()

        /**
         * Category names are expanded here, so decide does no per-query category lookup. The
         * trusted set merges this instance's hosts with the object-wide list.
         */
        init {
            for (category in categoryNames) {
                categoryDomains.addAll(DomainCategoryMatcher.instance.domainsForCategory(category))
            }
            trustedDomains.addAll(infrastructureDomains)
            trustedDomains.addAll(PolicyResolver.infrastructureDomains)
        }

        /**
         * An allow list on its own does not turn filtering on. With no blocks, no category domains
         * and safe search off, decide allows every query.
         */
        val isFiltering: Boolean get() = blockedDomains.isNotEmpty() || categoryDomains.isNotEmpty() || safeSearchEnabled

        fun decide(queryName: String): Decision {
            if (!isFiltering) return Decision.allowDecision
            val domain = normalizeName(queryName)
            if (domain.isEmpty()) return Decision.allowDecision
            // Whenever filtering is on, this exact name gets NXDOMAIN instead of ALLOW or BLOCK.
            if (domain == "use-application-dns.net") return Decision.nxdomainDecision
            if (matchesDomainSuffix(domain, trustedDomains)) return Decision.allowDecision
            if (!matchesDomainSuffix(domain, allowedDomains)) {
                if (matchesDomainSuffix(domain, blockedDomains) ||
                    matchesDomainSuffix(domain, categoryDomains) ||
                    matchesDomainSuffix(domain, DomainCategoryMatcher.instance.getDohDomains())
                ) {
                    return Decision.blockDecision
                }
            }
            if (safeSearchEnabled) {
                val safeHost = safeSearchHost(domain)
                if (safeHost != null) return Decision(Verdict.SAFE_SEARCH, safeHost)
            }
            return Decision.allowDecision
        }

        // Equality covers the configured sets only, not the derived lookup sets.
        override fun equals(other: Any?): Boolean =
            other is FilterRules &&
                blockedDomains == other.blockedDomains &&
                allowedDomains == other.allowedDomains &&
                categoryNames == other.categoryNames &&
                safeSearchEnabled == other.safeSearchEnabled &&
                infrastructureDomains == other.infrastructureDomains

        /**
         * Hashes the same five values that equals compares, so the two stay consistent.
         */
        override fun hashCode(): Int =
            listOf(blockedDomains, allowedDomains, categoryNames, safeSearchEnabled, infrastructureDomains).hashCode()

        companion object {
            // No rules and safe search off, so isFiltering is false and every query is allowed.
            val EMPTY = FilterRules(emptySet(), emptySet(), emptySet(), false)
        }
    }

    data class BuildResult(
        val rules: FilterRules,
        val enforceablePolicyIds: List<String>,
        val ignoredPolicyIds: List<String>
    )

    /**
     * Insertion-ordered sets keep the policies in their input order. Policies of an unknown type
     * land in neither id list. A valid WEBSITE_ALLOW entry adds its domain to the allow set but
     * puts its id in neither list.
     */
    fun buildRules(
        policies: List<WebPolicy>,
        infrastructureHosts: Collection<String>
    ): BuildResult {
        val blocked = LinkedHashSet<String>()
        val allowed = LinkedHashSet<String>()
        val categories = LinkedHashSet<String>()
        var safeSearch = false
        val enforceable = ArrayList<String>()
        val ignored = ArrayList<String>()

        for (policy in policies) {
            when (policy.type) {
                "WEBSITE_BLOCK" -> {
                    val domain = extractDomain(policy.target)
                    if (domain == null) ignored.add(policy.id) else { blocked.add(domain); enforceable.add(policy.id) }
                }
                "WEBSITE_ALLOW" -> {
                    val domain = extractDomain(policy.target)
                    if (domain == null) ignored.add(policy.id) else allowed.add(domain)
                }
                "CATEGORY_WEB_FILTER" -> {
                    val category = DomainCategoryMatcher.instance.normalizeCategory(policy.category)
                    // An unknown category still counts when the policy asks for safe search, and
                    // then only safe search is enforced.
                    if (category == null && !policy.safeSearch) { ignored.add(policy.id) }
                    else {
                        if (category != null) categories.add(category)
                        // One such policy switches safe search on for the whole rule set, even if
                        // its own safeSearch flag is false.
                        if (category == "adult" || category == "safe_search" || policy.safeSearch) safeSearch = true
                        enforceable.add(policy.id)
                    }
                }
            }
        }

        /**
         * The fixed host is always present. Each infrastructure host is added only if
         * extractDomain accepts it; rejected hosts are dropped without notice.
         */
        val infra = LinkedHashSet<String>()
        infra.add("infra.service.example")
        for (host in infrastructureHosts) {
            extractDomain(host)?.let { infra.add(it) }
        }

        return BuildResult(FilterRules(blocked, allowed, categories, safeSearch, infra), enforceable, ignored)
    }

    fun normalizeHost(value: String?): String? = extractDomain(value)

    /**
     * Checks the name itself and then each parent, stopping at the first hit. For
     * "a.b.example.com" it tries "a.b.example.com", "b.example.com", "example.com" and "com". A
     * trailing dot ends the walk.
     */
    fun matchesDomainSuffix(value: String, domains: Set<String>): Boolean {
        if (domains.isEmpty() || value.isEmpty()) return false
        var current = value
        while (true) {
            if (domains.contains(current)) return true
            val dot = current.indexOf('.')
            if (dot < 0 || dot == current.length - 1) return false
            current = current.substring(dot + 1)
        }
    }

    fun extractDomain(raw: String?): String? {
        if (raw.isNullOrEmpty()) return null
        var input = raw.trim().lowercase()
        if (input.isEmpty() || input.length > 2048) return null

        val schemeEnd = input.indexOf("://")
        if (schemeEnd >= 0) input = input.substring(schemeEnd + 3)

        var candidate = input.substringBefore('/').substringBefore('?').substringBefore('#')
        if ('@' in candidate) candidate = candidate.substringAfterLast('@')
        if (candidate.startsWith("[")) return null

        // A single colon must be followed only by digits, and an empty port, as in "example.com:",
        // passes. Two or more colons mean an IPv6 form and are rejected.
        val colonCount = candidate.count { it == ':' }
        if (colonCount == 1) {
            val port = candidate.substringAfter(':')
            if (port.any { !it.isDigit() }) return null
            candidate = candidate.substringBefore(':')
        } else if (colonCount > 1) return null

        while (candidate.startsWith("*.")) candidate = candidate.substring(2)
        candidate = candidate.trimEnd('.')
        if (candidate.isEmpty()) return null
        if (candidate.any { it.isWhitespace() }) return null

        // Unicode names become punycode labels. Any exception from the conversion returns null.
        val ascii = try {
            java.net.IDN.toASCII(candidate, java.net.IDN.ALLOW_UNASSIGNED)
        } catch (e: Exception) { return null }.lowercase()

        // 253 characters is the total length limit. Requiring at least two labels rejects
        // single-label names such as "localhost".
        if (ascii.length > 253 || ascii.matches(ipv4Pattern)) return null
        val labels = ascii.split('.')
        if (labels.size < 2) return null
        for (label in labels) if (!label.matches(labelPattern)) return null
        // A purely numeric top-level label is not a valid host name.
        if (labels.last().all { it.isDigit() }) return null

        return ascii
    }

    /**
     * Strips every trailing dot. The string is lowercased only if it holds an ASCII uppercase
     * letter, and is returned unchanged otherwise. Unlike extractDomain, it does no validation.
     */
    fun normalizeName(name: String): String {
        var domain = name
        while (domain.endsWith('.')) domain = domain.dropLast(1)
        for (ch in domain) {
            if (ch in 'A'..'Z') return domain.lowercase()
        }
        return domain
    }

    fun safeSearchHost(domain: String): String? {
        if (domain in youtubeDomains) return "restrict.youtube.com"
        if (domain in bingDomains) return "strict.bing.com"
        if (domain in duckduckgoDomains) return "safe.duckduckgo.com"
        val bare = domain.removePrefix("www.")
        if (bare.startsWith("google.") && googleSuffixPattern.matches(bare.removePrefix("google."))) {
            return "forcesafesearch.google.com"
        }
        return null
    }
}
