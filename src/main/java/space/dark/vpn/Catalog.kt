/*
 * Holds the fixed catalog data that groups apps and destinations by category, plus two helpers
 * that classify a package name. Each entry in PRESETS carries domains, package names, an optional
 * case-insensitive regex for app labels and a package-to-display-name map. For both presets, the
 * package list and the name map come from the same Banks map, so they cover the same packages.
 * GAME_PREFIXES and GAME_LAUNCHERS feed isKnownGamePackage, and gameSource maps a package to a
 * short platform tag. The TELEGRAM_* lists give client packages, IPv4 ranges and domains for that
 * category.
 */
package space.dark.vpn

/**
 * Каталог пресетов: банки, госуслуги, игры и Telegram.
 */
object Catalog {

    /**
     * labelHint may be null for a preset that has no label rule, and names defaults to an empty
     * map when a preset gives no display names.
     */
    data class Preset(
        val title: String,
        val domains: List<String>,
        val packages: List<String>,
        val labelHint: Regex?,
        val names: Map<String, String> = emptyMap()
    )

    /**
     * A LinkedHashMap keeps insertion order, so iteration always yields "banks" before
     * "gosuslugi"; the string keys are the ids used to look a preset up.
     */
    val PRESETS: LinkedHashMap<String, Preset> = linkedMapOf(
        "banks" to Preset(
            title = "Банки РФ",
            domains = listOf(
                "sberbank.ru", "sber.ru", "sberbank.com", "sbrf.ru", "sberdevices.ru",
                "tbank.ru", "tinkoff.ru", "tbank-online.com", "vtb.ru",
                "alfabank.ru", "alfa-bank.ru", "gazprombank.ru", "gpb.ru",
                "raiffeisen.ru", "open.ru", "bm.ru", "sovcombank.ru", "halvacard.ru",
                "pochtabank.ru", "psbank.ru", "rshb.ru", "mkb.ru",
                "domrf.ru", "domrfbank.ru", "nspk.ru", "mironline.ru", "sbp.nspk.ru",
                "yoomoney.ru", "ozonbank.ru", "finance.ozon.ru", "mtsbank.ru",
                "bank.yandex.ru", "pay.yandex.ru",
                "akbars.ru", "ubrr.ru", "uralsib.ru", "rosbank.ru",
                "homebank.ru", "bspb.ru", "rencredit.ru", "rsb.ru",
                "otpbank.ru", "wb-bank.ru", "tochka.com"
            ),
            packages = Banks.BANK_APPS.keys.toList(),
            labelHint = Regex(
                "банк|сбер|сбол|втб|альфа|т-банк|тинькофф|газпромбанк|райффайзен|совкомбанк|" +
                    "халва|mir ?pay|сбпэй|юmoney|\\bbank\\b",
                RegexOption.IGNORE_CASE
            ),
            names = Banks.BANK_APPS
        ),
        "gosuslugi" to Preset(
            title = "Госуслуги",
            domains = listOf(
                "gosuslugi.ru", "esia.gosuslugi.ru", "nalog.gov.ru", "nalog.ru",
                "mos.ru", "pfr.gov.ru", "sfr.gov.ru", "gov.ru", "kremlin.ru",
                "fns.ru", "mvd.ru", "emias.info", "goskey.ru"
            ),
            packages = Banks.GOV_APPS.keys.toList(),
            labelHint = Regex(
                "госуслуг|госключ|налоги фл|мой налог|мос\\.ру|моя москва|емиас",
                RegexOption.IGNORE_CASE
            ),
            names = Banks.GOV_APPS
        )
    )

    // Игры: префиксы пакетов. Матчим по префиксу — охватывает серии.
    val GAME_PREFIXES: List<String> = listOf(
        // массовые экшены / королевские битвы
        "com.tencent.ig", "com.tencent.tmgp.", "com.pubg.",
        "com.krafton.", "com.vng.pubgmobile", "com.rekoo.pubgm",
        "com.proximabeta.", "com.levelinfinite.", "com.activision.",
        "com.garena.", "com.dts.freefire",
        "com.supercell.", "com.mojang.", "com.roblox.",
        "com.miHoYo.", "com.HoYoverse.", "com.cognosphere.",
        "com.mobile.legends", "com.moonton.", "com.axlebolt.",
        "com.riotgames.", "com.blizzard.", "com.epicgames.",
        "com.ea.gp.", "com.ea.game.", "com.gameloft.",
        "com.king.", "com.playrix.", "com.rovio.", "com.zeptolab.",
        "com.outfit7.", "com.ubisoft.", "com.square_enix.",
        "com.bandainamcoent.", "com.nexon.", "com.netmarble.",
        "com.ncsoft.", "com.kabam.", "com.innersloth.",
        "com.kiloo.", "com.miniclip.", "com.igg.",
        "com.lilithgame.", "com.lilithgames.", "com.yostar.",
        "com.nianticlabs.", "com.scopely.", "com.funplus.", "com.plarium.",
        "net.wargaming.", "ru.lesta.", "com.wargaming.",
        "com.my.games.", "com.vkplay.", "com.pixonic.", "com.gaijin.",
        "com.netease.newspike", "com.netease.mrzhna", "com.netease.ddsfna",
        // Valve
        "com.valvesoftware."
    )

    // Мобильные лаунчеры игровых платформ — добавляются явно по имени пакета.
    val GAME_LAUNCHERS: Map<String, String> = mapOf(
        "com.valvesoftware.android.steam.community" to "Steam",
        "com.epicgames.portal" to "Epic Games",
        "com.google.android.play.games" to "Play Игры",
        "com.riotgames.mobile.leagueconnect" to "Riot",
        "com.blizzard.messenger" to "Battle.net",
    )

    // Telegram: пакеты клиентов, IP-диапазоны и домены.
    val TELEGRAM_PACKAGES: List<String> = listOf(
        // официальные
        "org.telegram.messenger", "org.telegram.messenger.web",
        "org.telegram.messenger.beta",
        // Telegram X (Challegram)
        "org.thunderdog.challegram",
        // Plus Messenger
        "org.telegram.plus",
        // производные: NekoX, Nekogram, exteraGram, Cherrygram, Forkgram
        "nekox.messenger", "tw.nekomimi.nekogram", "com.exteragram.messenger",
        "uz.unnarsx.cherrygram", "org.forkgram.messenger",
    )

    /**
     * Each entry is an IPv4 range written as address/prefix length. For example, /22 spans
     * 2^(32-22) = 1024 addresses and /20 spans 4096.
     */
    val TELEGRAM_IPS: List<String> = listOf(
        "91.105.192.0/23",
        "91.108.4.0/22",
        "91.108.8.0/22",
        "91.108.12.0/22",
        "91.108.16.0/22",
        "91.108.20.0/22",
        "91.108.56.0/22",
        "95.161.64.0/20",
        "149.154.160.0/20",
        "185.76.151.0/24",
    )

    val TELEGRAM_DOMAINS: List<String> = listOf(
        "telegram.org", "telegram.me", "t.me", "telesco.pe", "tdesktop.com",
        "telegra.ph", "cdn-telegram.org", "graph.org",
    )

    /**
     * Only the first matching branch counts, and these prefixes do not overlap. "com.ea." is
     * broader than the two EA entries in GAME_PREFIXES, so "com.ea.gp.x" gives "ea". Every prefix
     * in GAME_PREFIXES that is not listed here, such as "com.supercell.", falls through to
     * "other". The function does not check whether the package is a known game.
     */
    fun gameSource(pkg: String): String = when {
        pkg.startsWith("com.valvesoftware.") -> "steam"
        pkg.startsWith("com.epicgames.") -> "epic"
        pkg.startsWith("com.riotgames.") -> "riot"
        pkg.startsWith("com.blizzard.") -> "battlenet"
        pkg.startsWith("com.ea.") -> "ea"
        pkg.startsWith("com.ubisoft.") -> "ubisoft"
        // Three separate publisher prefixes all give the same "wargaming" tag.
        pkg.startsWith("net.wargaming.") || pkg.startsWith("ru.lesta.") ||
            pkg.startsWith("com.wargaming.") -> "wargaming"
        else -> "other"
    }

    /**
     * startsWith is case-sensitive and does not need a trailing dot. So "com.tencent.ig" also
     * matches any package that starts with those characters, while "com.miHoYo." does not match
     * "com.mihoyo.x". Launchers match only by exact key. Most launchers are already covered by a
     * prefix, but "com.google.android.play.games" is found only through GAME_LAUNCHERS.
     */
    fun isKnownGamePackage(pkg: String): Boolean =
        GAME_PREFIXES.any { pkg.startsWith(it) } || GAME_LAUNCHERS.containsKey(pkg)
}
