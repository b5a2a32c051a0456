/*
 * Checks how PolicyResolver builds FilterRules from web policies, the verdicts and safe search
 * hosts that FilterRules.decide gives, how extractDomain normalizes hosts, and
 * DomainCategoryMatcher's category aliases.
 */
package com.taldetec

import app.guardian.DomainCategoryMatcher
import com.taldetec.PolicyResolver.Verdict
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PolicyResolverTest {
    private fun policy(id: String, type: String, target: String? = null, category: String? = null, safeSearch: Boolean = false) =
        PolicyResolver.WebPolicy(id, type, target, category, safeSearch)

    @Test
    fun buildRulesSortsPoliciesIntoEnforceableIgnoredAndNeither() {
        val result = PolicyResolver.buildRules(
            listOf(
                policy("block", "WEBSITE_BLOCK", "https://user@Bad.example.com:8080/x"),
                policy("block-ip", "WEBSITE_BLOCK", "10.0.0.1"),
                policy("allow", "WEBSITE_ALLOW", "good.example.com"),
                policy("allow-bad", "WEBSITE_ALLOW", "not a host"),
                policy("social", "CATEGORY_WEB_FILTER", category = "social_media"),
                policy("unknown", "CATEGORY_WEB_FILTER", category = "cooking"),
                policy("flag", "CATEGORY_WEB_FILTER", category = "cooking", safeSearch = true),
                policy("other", "APP_BLOCK", "example.com")
            ),
            listOf("https://api.example.org/v1", "not a host")
        )
        // A valid allow policy shapes the rules yet sits in neither list, like APP_BLOCK. Only
        // unusable targets and unknown categories are ignored, while an unknown category that
        // carries the safe search flag still counts.
        assertEquals(listOf("block", "social", "flag"), result.enforceablePolicyIds)
        assertEquals(listOf("block-ip", "allow-bad", "unknown"), result.ignoredPolicyIds)
        // The URL is cut down to its host: scheme, user, port and path are dropped, and letters
        // are lowercased.
        assertEquals(setOf("bad.example.com"), result.rules.blockedDomains)
        assertEquals(setOf("good.example.com"), result.rules.allowedDomains)
        assertEquals(setOf("social"), result.rules.categoryNames)
        assertTrue(result.rules.safeSearchEnabled)
        // The valid infrastructure URL adds its host and the invalid one is dropped, beside a host
        // the resolver supplies itself.
        assertEquals(setOf("infra.service.example", "api.example.org"), result.rules.infrastructureDomains)
        // A video category without the flag leaves safe search off.
        assertFalse(PolicyResolver.buildRules(listOf(policy("v", "CATEGORY_WEB_FILTER", category = "video")), emptyList()).rules.safeSearchEnabled)
    }

    @Test
    fun decideAnswersByPolicy() {
        val rules = PolicyResolver.FilterRules(
            setOf("blocked.com", "mtalk.google.com", "api.example.org"), setOf("ok.blocked.com", "www.google.com"),
            setOf("games"), true, setOf("api.example.org")
        )
        // Subdomains of a blocked name are blocked, ignoring case and a trailing dot.
        assertEquals(Verdict.BLOCK, rules.decide("Sub.Blocked.com.").verdict)
        // roblox.com is blocked through the games category.
        assertEquals(Verdict.BLOCK, rules.decide("roblox.com").verdict)
        assertEquals(Verdict.BLOCK, rules.decide("dns.google").verdict)
        // An allowed subdomain wins over its blocked parent.
        assertEquals(Verdict.ALLOW, rules.decide("x.ok.blocked.com").verdict)
        assertEquals(Verdict.ALLOW, rules.decide("alt1-mtalk.google.com").verdict)
        // mtalk.google.com and alt1-mtalk.google.com pass, although the block list names the
        // first.
        assertEquals(Verdict.ALLOW, rules.decide("mtalk.google.com").verdict)
        // A host that is both in infrastructure and on the block list passes.
        assertEquals(Verdict.ALLOW, rules.decide("api.example.org").verdict)
        assertEquals(Verdict.ALLOW, rules.decide("example.net").verdict)
        // While filtering, use-application-dns.net answers NXDOMAIN, and dns.google is blocked as
        // shown above.
        assertEquals(Verdict.NXDOMAIN, rules.decide("use-application-dns.net").verdict)
        // Safe search rewrites Google hosts, country domains included, and YouTube hosts to fixed
        // hosts.
        assertEquals("forcesafesearch.google.com", rules.decide("www.google.com").safeSearchHost)
        assertEquals("forcesafesearch.google.com", rules.decide("google.co.uk").safeSearchHost)
        assertEquals("restrict.youtube.com", rules.decide("m.youtube.com").safeSearchHost)
        assertEquals(Verdict.ALLOW, rules.decide("google.example").verdict)

        val off = PolicyResolver.FilterRules(emptySet(), emptySet(), setOf("safe_search"), false)
        // No domains, no category besides safe_search, and the flag off mean no filtering, so the
        // NXDOMAIN and dns.google cases pass.
        assertFalse(off.isFiltering)
        assertEquals(Verdict.ALLOW, off.decide("use-application-dns.net").verdict)
        assertEquals(Verdict.ALLOW, off.decide("dns.google").verdict)
    }

    @Test
    fun extractDomainAcceptsHostsAndRefusesTheRest() {
        // Input is trimmed and lowercased, and the scheme, path, query, fragment, trailing dot and
        // a numeric port are dropped.
        assertEquals("example.com", PolicyResolver.extractDomain(" HTTPS://Example.com./a?b#c "))
        assertEquals("example.com", PolicyResolver.extractDomain("example.com:443"))
        // Leading wildcard labels are stripped.
        assertEquals("example.com", PolicyResolver.extractDomain("*.*.example.com"))
        // Non-ASCII labels become punycode.
        assertEquals("xn--bcher-kva.example", PolicyResolver.extractDomain("bücher.example"))
        assertEquals("_dmarc.example.com", PolicyResolver.extractDomain("_dmarc.example.com"))
        // Null and empty input, single labels, IP addresses, non-numeric ports, a leading hyphen,
        // empty labels, numeric top labels, spaces and a bare wildcard all give null.
        for (bad in listOf(null, "", "localhost", "1.2.3.4", "[::1]:53", "2001:db8::1", "example.com:http",
                "-bad.example.com", "a..example.com", "example.123", "exa mple.com", "*.")) {
            assertNull(bad, PolicyResolver.extractDomain(bad))
        }
    }

    @Test
    fun categoryAliasesNormaliseAndUnknownOnesGiveNothing() {
        val matcher = DomainCategoryMatcher.instance
        // Aliases are trimmed and matched regardless of case.
        assertEquals("adult", matcher.normalizeCategory(" Porn "))
        assertEquals("gambling", matcher.normalizeCategory("CASINO"))
        assertEquals("safe_search", matcher.normalizeCategory("safe-search"))
        assertEquals("dating", matcher.normalizeCategory("dating"))
        assertNull(matcher.normalizeCategory("cooking"))
        assertNull(matcher.normalizeCategory("   "))
        assertNull(matcher.normalizeCategory(null))
        // domainsForCategory accepts aliases too, and adult includes a bare top-level name.
        assertTrue("pornhub.com" in matcher.domainsForCategory("nsfw"))
        assertTrue("xxx" in matcher.domainsForCategory("adult"))
        // safe_search is a known category with no domains of its own; an unknown category also
        // gives none.
        assertTrue(matcher.domainsForCategory("safe_search").isEmpty())
        assertTrue(matcher.domainsForCategory("cooking").isEmpty())
    }
}
