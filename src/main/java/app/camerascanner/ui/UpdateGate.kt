/*
 * Wraps the app's content in a gate that uses an update policy to choose one of three outcomes:
 * show the content as is, show it with a dismissable update dialog, or replace it with a
 * full-screen block. UpdateGateHost first seeds the policy and verdict from the cache. One
 * coroutine then fetches or reuses a policy off the main thread, while a second keeps re-reading
 * the cache, and both write the same two state values. Dismissing the dialog records a version
 * number in Compose state and in preferences, via dismiss. The block screen and the dialog both
 * hand the policy's download link to openLink.
 */
package app.camerascanner.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun UpdateGateHost(content: @Composable () -> Unit) {
    val context = LocalContext.current
    // Read once when the host enters composition; any language value other than "en" selects the
    // Arabic strings, so a changed setting only shows after the host is composed again.
    val isAr = remember { AppSettings(context).language != "en" }
    val prefs = remember { UpdateGatePolicy.prefs(context) }
    // Null when the context is not an Activity, in which case the close button does nothing.
    val activity = context as? Activity
    // Start from the cached policy, then refresh it in the background.
    var policy by remember { mutableStateOf(UpdateGatePolicy.cached(context)) }
    // The verdict is derived from the policy but held separately, so every place that changes the
    // policy must also recompute the verdict, as both effects do.
    var verdict by remember { mutableStateOf(UpdateGatePolicy.verdict(context, policy)) }
    // Starts at zero when nothing has been dismissed, so any positive latest version shows the
    // dialog.
    var dismissedVersion by remember { mutableStateOf(prefs.getInt("dismissed", 0)) }

    // Keyed on Unit, so it runs once per entry into composition; the install report and any
    // refresh both run on the IO dispatcher, and state is written only after they return.
    LaunchedEffect(Unit) {
        val fresh = withContext(Dispatchers.IO) {
            InstallCounter.maybeReport(context)
            if (UpdateGatePolicy.needsRefresh(context)) UpdateGatePolicy.refresh(context) else UpdateGatePolicy.cached(context)
        }
        policy = fresh
        verdict = UpdateGatePolicy.verdict(context, fresh)
    }
    // Poll the cached policy every 1.5 s and update the verdict when it changes.
    LaunchedEffect(Unit) {
        // The loop has no exit of its own; it stops when the effect is cancelled on leaving
        // composition, which takes effect at the delay.
        while (true) {
            kotlinx.coroutines.delay(1500)
            val p = UpdateGatePolicy.cached(context)
            if (p != policy) policy = p
            val v = UpdateGatePolicy.verdict(context, p)
            if (v != verdict) verdict = v
        }
    }

    when (verdict) {
        UpdateGatePolicy.Verdict.BLOCK -> {
            // Consumes back presses, so the block screen can only be left through the update link
            // or by closing the task with finishAffinity.
            BackHandler(enabled = true) { /* no escape from the blocking screen */ }
            UpdateBlockScreen(
                isAr = isAr,
                onUpdate = { openLink(context, policy?.apkUrl) },
                onExit = { activity?.finishAffinity() },
            )
        }
        UpdateGatePolicy.Verdict.NOTICE -> {
            // The content stays composed under the dialog, so the app stays usable while the
            // notice is up.
            content()
            val p = policy
            // The local copy allows the null check on the delegated state. For example, with
            // latest 42 and dismissedVersion 41 the dialog shows; any dismiss path sets 42, and it
            // stays hidden until a policy with latest 43 arrives.
            if (p != null && dismissedVersion < p.latest) {
                AlertDialog(
                    onDismissRequest = { dismiss(p, prefs) { dismissedVersion = it } },
                    confirmButton = {
                        TextButton(onClick = {
                            openLink(context, p.apkUrl)
                            dismiss(p, prefs) { dismissedVersion = it }
                        }) { Text(if (isAr) "حدّث دلوقتي" else "Update now") }
                    },
                    dismissButton = {
                        TextButton(onClick = { dismiss(p, prefs) { dismissedVersion = it } }) {
                            Text(if (isAr) "بعدين" else "Later")
                        }
                    },
                    title = { Text(if (isAr) "فيه نسخة أحدث" else "A newer version is available") },
                    text = {
                        Text(
                            if (isAr) "نزّل النسخة الجديدة عشان تلاقي آخر التعديلات. التحديث اختياري دلوقتي."
                            else "Install the new version to get the latest fixes. The update is optional for now.",
                        )
                    },
                )
            }
        }
        else -> content()
    }
}

/**
 * Updates the Compose state first so the dialog disappears on the next recomposition, then
 * persists the same version asynchronously with apply so it becomes the starting dismissedVersion
 * after a restart.
 */
private fun dismiss(policy: UpdateGatePolicy.Policy, prefs: android.content.SharedPreferences, set: (Int) -> Unit) {
    set(policy.latest)
    prefs.edit().putInt("dismissed", policy.latest).apply()
}

/**
 * Button behaviour comes entirely from the callbacks passed in by the host.
 */
@Composable
private fun UpdateBlockScreen(isAr: Boolean, onUpdate: () -> Unit, onExit: () -> Unit) {
    // Always shown in the dark theme.
    CameraScannerTheme(darkTheme = true) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Brush.verticalGradient(listOf(appBlueDark, Color(0xFF0F1720))))
                .padding(28.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                if (isAr) "التطبيق محتاج تحديث" else "Update required",
                color = Color.White,
                fontSize = 24.sp,
                fontWeight = FontWeight.ExtraBold,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(12.dp))
            Text(
                if (isAr) "النسخة اللي عندك قديمة ومينفعش تكمّل شغل. نزّل النسخة الجديدة وارجع شغّلك عادي."
                else "Your version is too old to keep working. Install the new version to continue.",
                color = Color(0xFFB8C4CE),
                fontSize = 15.sp,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(26.dp))
            PrimaryButton(
                text = if (isAr) "تحديث الآن" else "Update now",
                onClick = onUpdate,
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(10.dp))
            SecondaryButton(
                text = if (isAr) "إغلاق التطبيق" else "Close the app",
                onClick = onExit,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

private fun openLink(context: Context, url: String?) {
    // Null, empty or whitespace-only links are ignored, so a policy without an apkUrl leaves the
    // update buttons inert.
    if (url.isNullOrBlank()) return
    // Failures from startActivity, such as no app able to open the link, are swallowed with no
    // message to the user.
    runCatching {
        // The new-task flag lets the link open even when the context is not an Activity.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
