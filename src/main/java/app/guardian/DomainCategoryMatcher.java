/*
 * Turns free-form category names into canonical ones and returns the domain set for each canonical
 * category that has one. normalizeCategory trims the input, lowercases it with Locale.ROOT,
 * applies the alias map and accepts the result only if it is a canonical name; domainsForCategory
 * switches on that result. All sets are static, built once when the class loads, and returned to
 * callers as the shared instances. The DNS-over-HTTPS host list is kept apart and can be reached
 * only through getDohDomains.
 */
package app.guardian;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kotlin.TuplesKt;

import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;

/**
 * Normalizes category names and maps each category to its set of domains.
 */
public final class DomainCategoryMatcher {

    /**
     * Shared instance; all data is in static fields, so the instance itself holds no state.
     */
    public static final DomainCategoryMatcher instance = new DomainCategoryMatcher();

    /**
     * Canonical names accepted by normalizeCategory. safe_search is valid here but has no domain
     * set, so domainsForCategory returns an empty set for it.
     */
    private static final Set<String> categories = SetsKt.setOf(
            "adult",
            "gambling",
            "social",
            "video",
            "games",
            "dating",
            "safe_search");

    /**
     * Keys are looked up after trimming and lowercasing, so each key must be stored in lowercase
     * to ever match. Each value must also be a member of categories, or the alias leads to null.
     * For example, "Safe-Search " becomes "safe-search" and then "safe_search".
     */
    private static final Map<String, String> aliases = MapsKt.mapOf(

            TuplesKt.to("porn", "adult"),
            TuplesKt.to("pornography", "adult"),
            TuplesKt.to("adult_content", "adult"),
            TuplesKt.to("nsfw", "adult"),
            TuplesKt.to("betting", "gambling"),
            TuplesKt.to("casino", "gambling"),
            TuplesKt.to("hazard", "gambling"),
            TuplesKt.to("social_media", "social"),
            TuplesKt.to("social_networks", "social"),
            TuplesKt.to("streaming", "video"),
            TuplesKt.to("videos", "video"),
            TuplesKt.to("gaming", "games"),
            TuplesKt.to("game", "games"),
            TuplesKt.to("safesearch", "safe_search"),
            TuplesKt.to("safe-search", "safe_search"));

    /**
     * These are bare words, not host names. They are merged into adultDomains below, so that set
     * mixes keywords with full domains.
     */
    private static final Set<String> adultKeywords = SetsKt.setOf(
            "xxx",
            "porn",
            "adult",
            "sex");

    /**
     * SetsKt.plus builds a new set with the keywords first and the domain entries after;
     * adultKeywords itself is left unchanged, and any duplicate entry would appear only once.
     */
    private static final Set<String> adultDomains = SetsKt.plus(
            adultKeywords,
            SetsKt.setOf("pornhub.com",
                    "pornhubpremium.com",
                    "pornhub.org",
                    "modelhub.com",
                    "xvideos.com",
                    "xvideos.es",
                    "xvideos2.com",
                    "xvideos3.com",
                    "xvideos-cdn.com",
                    "xnxx.com",
                    "xnxx-cdn.com",
                    "xhamster.com",
                    "xhamster.desi",
                    "xhamster2.com",
                    "xhamster3.com",
                    "xhamster.one",
                    "xhamsterlive.com",
                    "xhcdn.com",
                    "redtube.com",
                    "redtube.net",
                    "youporn.com",
                    "tube8.com",
                    "spankbang.com",
                    "youjizz.com",
                    "beeg.com",
                    "porn.com",
                    "pornmd.com",
                    "thumbzilla.com",
                    "keezmovies.com",
                    "extremetube.com",
                    "spankwire.com",
                    "xtube.com",
                    "tnaflix.com",
                    "empflix.com",
                    "drtuber.com",
                    "sunporno.com",
                    "txxx.com",
                    "hclips.com",
                    "hdzog.com",
                    "upornia.com",
                    "voyeurhit.com",
                    "vjav.com",
                    "eporner.com",
                    "porntrex.com",
                    "pornone.com",
                    "motherless.com",
                    "heavy-r.com",
                    "efukt.com",
                    "4tube.com",
                    "fuq.com",
                    "ixxx.com",
                    "nuvid.com",
                    "vporn.com",
                    "gotporn.com",
                    "porndig.com",
                    "pornhd.com",
                    "hqporner.com",
                    "daftsex.com",
                    "cumlouder.com",
                    "porntube.com",
                    "anysex.com",
                    "alphaporno.com",
                    "pornerbros.com",
                    "ah-me.com",
                    "3movs.com",
                    "xxxbunker.com",
                    "slutload.com",
                    "pornoxo.com",
                    "jizzbunker.com",
                    "zbporn.com",
                    "sxyprn.com",
                    "porngo.com",
                    "fullporner.com",
                    "perfectgirls.net",
                    "xbabe.com",
                    "porn300.com",
                    "pornpics.com",
                    "imagefap.com",
                    "erome.com",
                    "fapello.com",
                    "thothub.to",
                    "sex.com",
                    "chaturbate.com",
                    "stripchat.com",
                    "bongacams.com",
                    "livejasmin.com",
                    "cam4.com",
                    "camsoda.com",
                    "myfreecams.com",
                    "flirt4free.com",
                    "imlive.com",
                    "streamate.com",
                    "xlovecam.com",
                    "onlyfans.com",
                    "fansly.com",
                    "manyvids.com",
                    "clips4sale.com",
                    "brazzers.com",
                    "realitykings.com",
                    "bangbros.com",
                    "naughtyamerica.com",
                    "mofos.com",
                    "digitalplayground.com",
                    "evilangel.com",
                    "fakehub.com",
                    "tushy.com",
                    "blacked.com",
                    "vixen.com",
                    "teamskeet.com",
                    "nubiles.net",
                    "metart.com",
                    "x-art.com",
                    "penthouse.com",
                    "hustler.com",
                    "czechav.com",
                    "czechcasting.com",
                    "rule34.xxx",
                    "paheal.net",
                    "e-hentai.org",
                    "exhentai.org",
                    "nhentai.net",
                    "hanime.tv",
                    "hentai2read.com",
                    "hentaihaven.xxx",
                    "gelbooru.com",
                    "sankakucomplex.com",
                    "fakku.net",
                    "literotica.com",
                    "adultfriendfinder.com",
                    "iwank.tv",
                    "pornzog.com",
                    "tubegalore.com"));

    /**
     * The blank lines only group entries for readers; the result is one flat set of lowercase host
     * names with no scheme, path or port, like every other list here.
     */
    private static final Set<String> gamblingDomains = SetsKt.setOf(

            "sts.pl",
            "efortuna.pl",
            "betclic.pl",
            "superbet.pl",
            "betfan.pl",
            "totalbet.pl",
            "lvbet.pl",
            "forbet.pl",
            "etoto.pl",
            "totolotek.pl",
            "fuksiarz.pl",
            "betcris.pl",
            "noblebet.pl",
            "comeon.pl",
            "pzbuk.pl",
            "traf.pl",
            "admiralbet.pl",
            "gobet.pl",
            "lotto.pl",
            "totalcasino.pl",

            "bet365.com",
            "bet365.es",
            "williamhill.com",
            "betfair.com",
            "paddypower.com",
            "unibet.com",
            "unibet.eu",
            "bwin.com",
            "betway.com",
            "888.com",
            "888casino.com",
            "888sport.com",
            "888poker.com",
            "pokerstars.com",
            "pokerstars.eu",
            "partypoker.com",
            "ladbrokes.com",
            "coral.co.uk",
            "skybet.com",
            "betvictor.com",
            "betsson.com",
            "betfred.com",
            "1xbet.com",
            "melbet.com",
            "mostbet.com",
            "parimatch.com",
            "pinnacle.com",
            "leovegas.com",
            "casumo.com",
            "mrgreen.com",
            "vulkanvegas.com",
            "ggbet.com",
            "ggpoker.com",
            "betano.com",
            "betano.ro",
            "tipico.com",
            "interwetten.com",
            "bet-at-home.com",
            "sportingbet.com",
            "marathonbet.com",
            "22bet.com",
            "betwinner.com",
            "20bet.com",
            "vbet.com",
            "netbet.com",
            "netbet.ro",
            "jackpotcity.com",
            "casino.com",
            "draftkings.com",
            "fanduel.com",
            "betmgm.com",
            "bovada.lv",
            "betonline.ag",
            "mybookie.ag",
            "betsafe.com",
            "nordicbet.com",
            "expekt.com",
            "coolbet.com",

            "betclic.com",
            "betclic.fr",
            "winamax.fr",
            "pmu.fr",

            "sisal.it",
            "snai.it",
            "eurobet.it",
            "lottomatica.it",
            "goldbet.it",
            "codere.es",
            "codere.com",
            "sportium.es",
            "luckia.es",

            "ifortuna.cz",
            "tipsport.cz",
            "chance.cz",
            "synottip.cz",
            "tipos.sk",
            "doxxbet.sk",

            "superbet.ro",
            "casapariurilor.ro",
            "maxbet.ro",

            "svenskaspel.se",
            "atg.se",
            "danskespil.dk",
            "norsk-tipping.no",

            "comeon.com",

            "stake.com",
            "bc.game",
            "roobet.com",
            "rollbit.com",
            "bitstarz.com",
            "fortunejack.com",
            "cloudbet.com",
            "sportsbet.io",
            "thunderpick.io",
            "csgoempire.com",
            "csgoroll.com",
            "hellcase.com",
            "key-drop.com",
            "farmskins.com",
            "csgo500.com",
            "gamdom.com",
            "duelbits.com",
            "skinclub.gg");

    /**
     * Returned for "social" and for its aliases social_media and social_networks; it holds base
     * names such as fb.com alongside content-delivery hosts.
     */
    private static final Set<String> socialDomains = SetsKt.setOf(
            "facebook.com",
            "facebook.net",
            "fb.com",
            "fb.me",
            "fbcdn.net",
            "fbsbx.com",
            "messenger.com",
            "instagram.com",
            "cdninstagram.com",
            "threads.net",
            "threads.com",
            "tiktok.com",
            "tiktokv.com",
            "tiktokcdn.com",
            "tiktokcdn-us.com",
            "tiktokw.us",
            "musical.ly",
            "snapchat.com",
            "snap.com",
            "sc-cdn.net",
            "snapkit.com",
            "twitter.com",
            "x.com",
            "twimg.com",
            "t.co",
            "reddit.com",
            "redd.it",
            "redditmedia.com",
            "redditstatic.com",
            "pinterest.com",
            "pinimg.com",
            "tumblr.com",
            "linkedin.com",
            "bsky.app",
            "bsky.social",
            "mastodon.social",
            "vk.com",
            "ok.ru",
            "wykop.pl",
            "nk.pl",
            "discord.com",
            "discord.gg",
            "discordapp.com",
            "discordapp.net",
            "weibo.com",
            "ask.fm",
            "yubo.live",
            "ome.tv",
            "omegle.com",
            "chatroulette.com",
            "kik.com",
            "tellonym.me",
            "ngl.link",
            "bereal.com",
            "lemon8-app.com",
            "likee.video",
            "triller.co",
            "clubhouse.com",
            "tagged.com",
            "meetme.com");

    /**
     * Returned for "video", "videos" and "streaming". Some entries are full subdomains, such as
     * vod.tvp.pl and youtubei.googleapis.com, listed beside base domains.
     */
    private static final Set<String> videoDomains = SetsKt.setOf(
            "youtube.com",
            "youtu.be",
            "ytimg.com",
            "googlevideo.com",
            "youtube-nocookie.com",
            "youtubei.googleapis.com",
            "youtube.googleapis.com",
            "youtubekids.com",
            "netflix.com",
            "nflxvideo.net",
            "nflximg.net",
            "nflxext.com",
            "nflxso.net",
            "twitch.tv",
            "ttvnw.net",
            "jtvnw.net",
            "vimeo.com",
            "vimeocdn.com",
            "dailymotion.com",
            "dmcdn.net",
            "primevideo.com",
            "disneyplus.com",
            "disney-plus.net",
            "bamgrid.com",
            "hbomax.com",
            "max.com",
            "hbo.com",
            "player.pl",
            "cda.pl",
            "vod.pl",
            "vod.tvp.pl",
            "polsatgo.pl",
            "ipla.tv",
            "kick.com",
            "rumble.com",
            "bilibili.com",
            "bilibili.tv",
            "iqiyi.com",
            "crunchyroll.com",
            "hulu.com",
            "peacocktv.com",
            "paramountplus.com",
            "skyshowtime.com",
            "pluto.tv",
            "tubitv.com",
            "viaplay.com",
            "viaplay.pl",
            "zalukaj.com",
            "ekino-tv.pl",
            "filman.cc",
            "vider.info",
            "streamable.com",
            "odysee.com",
            "bitchute.com",
            "dlive.tv",
            "trovo.live",
            "nicovideo.jp");

    /**
     * Returned for "games", "gaming" and "game"; subdomain entries such as gry.onet.pl sit beside
     * base domains.
     */
    private static final Set<String> gamesDomains = SetsKt.setOf(
            "roblox.com",
            "rbxcdn.com",
            "epicgames.com",
            "fortnite.com",
            "steampowered.com",
            "steamcommunity.com",
            "steamstatic.com",
            "minecraft.net",
            "mojang.com",
            "minecraftservices.com",
            "ea.com",
            "origin.com",
            "battle.net",
            "blizzard.com",
            "riotgames.com",
            "leagueoflegends.com",
            "playvalorant.com",
            "xbox.com",
            "xboxlive.com",
            "playstation.com",
            "playstation.net",
            "nintendo.com",
            "nintendo.net",
            "ubisoft.com",
            "ubi.com",
            "rockstargames.com",
            "miniclip.com",
            "poki.com",
            "poki.pl",
            "crazygames.com",
            "y8.com",
            "friv.com",
            "kongregate.com",
            "armorgames.com",
            "coolmathgames.com",
            "agame.com",
            "gry.pl",
            "gry.onet.pl",
            "kizi.com",
            "silvergames.com",
            "itch.io",
            "gog.com",
            "supercell.com",
            "pubg.com",
            "garena.com",
            "mihoyo.com",
            "hoyoverse.com",
            "agar.io",
            "slither.io",
            "krunker.io",
            "shellshock.io",
            "1v1.lol",
            "gamejolt.com",
            "newgrounds.com",
            "addictinggames.com",
            "gamepix.com");

    /**
     * Returned only for "dating", which has no aliases.
     */
    private static final Set<String> datingDomains = SetsKt.setOf(
            "tinder.com",
            "gotinder.com",
            "badoo.com",
            "bumble.com",
            "hinge.co",
            "okcupid.com",
            "match.com",
            "pof.com",
            "zoosk.com",
            "grindr.com",
            "weareher.com",
            "happn.com",
            "lovoo.com",
            "sympatia.pl",
            "sympatia.onet.pl",
            "edarling.pl",
            "edarling.com",
            "parship.com",
            "elitesingles.com",
            "eharmony.com",
            "meetic.com",
            "meetic.fr",
            "jaumo.com",
            "mamba.ru",
            "fdating.com",
            "ashleymadison.com",
            "seeking.com",
            "victoriamilan.com",
            "fling.com",
            "benaughty.com",
            "flirt.com",
            "coffeemeetsbagel.com",
            "feeld.co",
            "taimi.com",
            "hornet.com",
            "scruff.com",
            "skout.com",
            "mingle2.com",
            "christianmingle.com",
            "jdate.com",
            "przeznaczeni.pl");

    // DNS-over-HTTPS resolver hosts.
    private static final Set<String> dohDomains = SetsKt.setOf(

            "dns.google",
            "dns.google.com",
            "dns64.dns.google",
            "8888.google",

            "cloudflare-dns.com",
            "mozilla.cloudflare-dns.com",
            "chrome.cloudflare-dns.com",
            "1dot1dot1dot1.cloudflare-dns.com",
            "one.one.one.one",
            "security.cloudflare-dns.com",
            "family.cloudflare-dns.com",

            "dns.quad9.net",
            "dns9.quad9.net",
            "dns10.quad9.net",
            "dns11.quad9.net",

            "doh.opendns.com",
            "doh.familyshield.opendns.com",
            "dns.umbrella.com",

            "dns.adguard.com",
            "dns.adguard-dns.com",
            "dns-family.adguard.com",
            "family.adguard-dns.com",
            "unfiltered.adguard-dns.com",

            "doh.cleanbrowsing.org",
            "dns.nextdns.io",
            "doh.dns.sb",

            "dns.controld.com",
            "freedns.controld.com",

            "doh.mullvad.net",
            "dns.mullvad.net",
            "adblock.dns.mullvad.net",
            "base.dns.mullvad.net",

            "dns.twnic.tw",
            "doh.libredns.gr",
            "ordns.he.net",

            "dns.alidns.com",
            "doh.pub",
            "dns.pub",
            "doh.360.cn",

            "dns0.eu",
            "zero.dns0.eu",
            "kids.dns0.eu",
            "open.dns0.eu",

            "doh.xfinity.com",
            "private.canadianshield.cira.ca",

            "dns.digitale-gesellschaft.ch",
            "doh.applied-privacy.net",
            "dns.switch.ch",
            "dns.njal.la",
            "odvr.nic.cz",
            "doh.ffmuc.net",
            "dns.brahma.world",
            "doh.tiar.app",
            "dns.decloudus.com",
            "resolver2.dns.watch",
            "dns.rabbitdns.org");

    /**
     * Private so that instance is the only object. No category name maps to dohDomains, so that
     * set is not reachable through normalizeCategory or domainsForCategory.
     */
    private DomainCategoryMatcher() {
    }

    /**
     * Returns a canonical category or null; null, blank and unknown inputs, and aliases that point
     * outside categories, all give null. Example: " Porn " trims to "Porn", lowercases to "porn",
     * is aliased to "adult" and returned.
     */
    public final String normalizeCategory(String category) {

        String raw;
        String alias;

        if (category == null) {

            return null;
        }

        raw = StringsKt.trim(category).toString();

        // Locale.ROOT keeps lowercasing independent of the device locale, so "GAMING" becomes
        // "gaming" even where a Turkish locale would map "I" to a dotless i.
        raw = raw.toLowerCase(Locale.ROOT);

        // This check runs after trimming, so input made only of whitespace also gives null.
        if (raw.length() == 0) {

            return null;
        }

        // Aliases resolve one level only. A canonical name passes through unchanged because none
        // of them is an alias key.
        alias = aliases.get(raw);

        if (alias != null) {
            raw = alias;
        }

        // Anything outside categories is rejected, for example "news".
        if (categories.contains(raw)) {
            return raw;
        }

        return null;
    }

    /**
     * Never returns null: unknown names and safe_search get an empty set. A null argument fails
     * the parameter check instead of reaching normalizeCategory's null branch.
     */
    public final Set<String> domainsForCategory(String category) {

        String normalized;

        Intrinsics.checkNotNullParameter(category, "category");

        normalized = normalizeCategory(category);

        if (normalized != null) {

            // The switch runs on the normalized name, so an alias such as "casino" reaches
            // gamblingDomains.
            switch (normalized) {

                case "adult":
                    return adultDomains;

                case "gambling":
                    return gamblingDomains;

                case "social":
                    return socialDomains;

                case "video":
                    return videoDomains;

                case "games":
                    return gamesDomains;

                case "dating":
                    return datingDomains;
            }
        }

        // An empty set covers both a null result from normalization and a canonical name without a
        // case above.
        return SetsKt.emptySet();
    }

    // Returns the DNS-over-HTTPS resolver hosts.
    public final Set<String> getDohDomains() {

        // Returns the shared static set itself, not a copy.
        return dohDomains;
    }
}
