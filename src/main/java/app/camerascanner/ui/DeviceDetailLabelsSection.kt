/*
 * Renders a device's label picker: a section title, a wrapping row of chips built by
 * labelChipsContent, and a single-line text field for a custom name. The chips and the field share
 * the caller-owned currentRaw and customText states, so typing a name changes which label the
 * chips treat as current. Every edit calls onLabelChanged only after both states are updated.
 */
package app.camerascanner.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.camerascanner.model.Device

class DeviceDetailLabelsSection(
    private val strings: AppStrings.L,
    private val context: Context,
    private val device: Device,
    private val onLabelChanged: () -> Unit,
    private val currentRaw: MutableState<String?>,
    private val customText: MutableState<String>,
    private val lang: String,
) {

    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        SectionTitle(strings.tagType)
        Spacer(Modifier.height(8.dp))
        FlowRow(
            content = labelChipsContent(context, device, onLabelChanged, currentRaw, customText, strings, lang),
        )
        // Each keystroke updates the shown text, then stores it with DeviceTags.setCustomName, so
        // storage follows every edit with no confirm step; typing "  Door " gives currentRaw
        // "TXT:Door".
        OutlinedTextField(
            value = customText.value,
            onValueChange = {
                customText.value = it
                DeviceTags.setCustomName(context, device, it)
                // A blank name clears the label; otherwise it is stored as a TXT: entry
                currentRaw.value = if (it.isBlank()) null else "TXT:" + it.trim()
                onLabelChanged()
            },
            label = labelSlot(strings),
            placeholder = placeholderSlot(strings),
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
