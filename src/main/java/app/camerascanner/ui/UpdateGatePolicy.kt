/*
 * Fetches an update policy over HTTP, stores it in private SharedPreferences and compares it with
 * the installed version code to decide whether to allow, warn or block. refresh does blocking
 * network I/O and, only on a fully valid response, overwrites the cache; on any failure it falls
 * back to cached. cached and needsRefresh both treat a missing "latest" key as "never fetched".
 * verdict is pure arithmetic on a Policy and the installed code.
 */
package app.camerascanner.ui

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Серверный гейт обновлений: политика приходит с [ENDPOINT] и кэшируется
 * в SharedPreferences.
 *
 * `BLOCK` = серверный рубильник включён, а отставание >= block_gap.
 */
object UpdateGatePolicy {
    /**
     * verdict tests BLOCK before NOTICE, so a gap meeting both thresholds yields BLOCK.
     */
    enum class Verdict { OK, NOTICE, BLOCK }

    data class Policy(
        val enabled: Boolean,
        val latest: Int,
        val blockGap: Int,
        val warnGap: Int,
        val apkUrl: String?, // null, если ссылка пустая
        val serverMs: Long,  // epoch-ms времени сервера
    )

    // The system property gate.url, when set, replaces it (e.g. a stand-in gate on this machine).
    const val ENDPOINT = "https://gate-project.example/functions/v1/gate"

    // Ключ этого приложения в реестре `apps` того же ответа.
    const val APP_KEY = "scanner"

    /**
     * The file holds the keys enabled, latest, block_gap, warn_gap, apk_url, server_ms and
     * checked_at, all written together by refresh.
     */
    private const val PREFS = "update_gate_v2"

    // refresh не чаще 1 раза в 6 ч.
    private const val REFRESH_MS = 6L * 60 * 60 * 1000

    /**
     * Going through applicationContext makes every caller's context resolve to the same
     * preferences file.
     */
    fun prefs(context: Context): SharedPreferences = context.applicationContext
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun installedCode(context: Context): Int = try {
        val pi = context.packageManager.getPackageInfo(context.packageName, 0)
        // On API 28+ the long version code is truncated to Int. Any exception yields 0, which
        // makes the gap equal to latest.
        if (Build.VERSION.SDK_INT >= 28) pi.longVersionCode.toInt() else pi.versionCode
    } catch (_: Exception) { 0 }

    /** Кэшированная политика или null, если ещё не получали. */
    fun cached(context: Context): Policy? {
        val p = prefs(context)
        val latest = p.getInt("latest", -1)
        // -1 is the missing-key sentinel, so null means refresh has never stored a policy.
        if (latest < 0) return null
        return Policy(
            enabled = p.getBoolean("enabled", false),
            latest = p.getInt("latest", 0),
            blockGap = p.getInt("block_gap", 3),
            warnGap = p.getInt("warn_gap", 1),
            apkUrl = p.getString("apk_url", null)?.ifBlank { null },
            serverMs = p.getLong("server_ms", 0L),
        )
    }

    /** Пора ли обновить политику (раз в 6 ч). */
    fun needsRefresh(context: Context): Boolean {
        val p = prefs(context)
        if (p.getInt("latest", -1) < 0) return true
        // With latest present but checked_at missing, the age is measured from 0 and is always
        // over six hours.
        return System.currentTimeMillis() - p.getLong("checked_at", 0L) > REFRESH_MS
    }

    /** Блокируем ли запуск по кэшу. Без кэша -> не блокируем. */
    fun verdict(context: Context, policy: Policy?): Verdict {
        if (policy == null) return Verdict.OK
        // Example: latest 12, installed 9 gives gap 3. With enabled and blockGap 3 that is BLOCK;
        // with enabled false and warnGap 1 it is NOTICE.
        val gap = policy.latest - installedCode(context)
        if (policy.enabled && gap >= policy.blockGap) return Verdict.BLOCK
        if (gap >= policy.warnGap) return Verdict.NOTICE
        return Verdict.OK
    }

    // При любой ошибке сети или ответа возвращается кэшированная политика
    // (null, если кэша нет); кэш при этом не трогается.
    fun refresh(context: Context): Policy? {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(System.getProperty("gate.url", ENDPOINT)).openConnection() as HttpURLConnection).apply {
                connectTimeout = 8000
                readTimeout = 8000
                requestMethod = "GET"
                setRequestProperty("Accept", "application/json")
            }
            // Early returns still pass through finally, so the connection is disconnected.
            if (conn.responseCode != 200) return cached(context)

            val json = conn.inputStream.bufferedReader().use { it.readText() }
            val root = JSONObject(json)
            if (!root.optBoolean("ok", false)) return cached(context)

            // Политика этого приложения — apps.<APP_KEY>.
            val app = root.optJSONObject("apps")?.optJSONObject(APP_KEY) ?: return cached(context)
            val serverNow = root.optLong("server_time_ms", 0L)
            // enabled comes from the response root, not from the per-app object, so one switch
            // covers every app in the registry.
            val enabled = root.optBoolean("enabled", false)
            val policy = Policy(
                enabled = enabled,
                latest = app.optInt("latest", 0),
                blockGap = app.optInt("block_gap", 3),
                warnGap = app.optInt("warn_gap", 1),
                apkUrl = app.optString("apk_url", "").ifBlank { null },
                serverMs = serverNow,
            )
            prefs(context).edit()
                .putBoolean("enabled", policy.enabled)
                .putInt("latest", policy.latest)
                .putInt("block_gap", policy.blockGap)
                .putInt("warn_gap", policy.warnGap)
                .putString("apk_url", policy.apkUrl)
                .putLong("server_ms", maxOf(prefs(context).getLong("server_ms", 0L), serverNow))
                .putLong("checked_at", System.currentTimeMillis())
                .apply()
            policy
        } catch (_: Exception) {
            // Covers malformed JSON, I/O errors and timeouts after 8 s.
            cached(context)
        } finally {
            // runCatching keeps a failing disconnect from replacing the value already being
            // returned.
            runCatching { conn?.disconnect() }
        }
    }
}
