/*
 * Shows the saved site projects as a list, each card giving its camera count, coverage percentage
 * and site size, and lets the user create, open or delete projects. ProjectsScreen keeps the
 * project list in Compose state, loaded once from PlanStore and replaced from PlanStore.all()
 * after each add or delete. Creating a project goes through AddProjectDialog, which hands
 * cleaned-up values back to ProjectsScreen to store and then navigates to "plan/<id>". Each
 * ProjectRow works out its coverage and formatted date from its own Project and passes clicks back
 * through callbacks.
 */
package app.camerascanner.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import app.camerascanner.model.Project
import app.camerascanner.planner.computeCoverage
import app.camerascanner.planner.PlanStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Top-level screen; only the exact string "en" gives English text, and any other language value
 * falls through to the Arabic branches.
 */
@Composable
fun ProjectsScreen(
    navController: NavController,
    language: String = "ar",
    onBack: () -> Unit = {}
) {
    val s = AppStrings.of(language)
    val en = language == "en"
    val context = LocalContext.current
    // Loaded from storage once per composition, as a copy of PlanStore's live list, so that the add
    // and delete callbacks' reassignment from PlanStore.all() differs from it and recomposes.
    var projects by remember { mutableStateOf(PlanStore.load(context).toList()) }
    var showAdd by remember { mutableStateOf(false) }
    // Whether the help card is expanded; tapping anywhere on the card toggles it.
    var showTips by remember { mutableStateOf(false) }

    Column(modifier = Modifier.fillMaxSize()) {
        AppHeader(
            title = s.projects,
            subtitle = if (en) "Your projects, their plans and camera coverage" else "مشاريعك ومخططاتها وتغطية الكاميرات",
            onBack = onBack,
            actions = {
                TextButton(onClick = { showAdd = true }) {
                    Icon(Icons.Outlined.Add, null)
                    Spacer(Modifier.width(4.dp))
                    Text(s.addProject)
                }
            }
        )

        // Help card
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp)
                .clickable { showTips = !showTips },
            elevation = CardDefaults.cardElevation(2.dp)
        ) {
            Column(modifier = Modifier.padding(14.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(
                        s.tipsTitle,
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.weight(1f)
                    )
                    // Arrow points up while the tips are open and down while they are closed.
                    Text(if (showTips) "▲" else "▼")
                }
                if (showTips) {
                    Spacer(Modifier.height(8.dp))
                    if (en) {
                        Text("• Create a new project for each site: type the site name and its size in meters.")
                        Text("• Inside a project, tap the plan to add a camera, then drag it to the right place.")
                        Text("• Pick the lens (2.8 / 4 / 6 / 8 / 12 mm) — a wider lens covers more area, a narrower lens sees farther.")
                        Text("• Link each planned camera to a real device found by the scanner — if it shows up in the scan, you know it is actually on the network.")
                        Text("• Coverage % = how much of the site area the cameras can see. Blind spots (in red) are places no camera sees — add a camera or change the lens.")
                        Text("• From the report you can export a PNG/PDF for the client, with the shopping list.")
                    } else {
                        Text("• اعمل مشروع جديد لكل موقع: اكتب اسم الموقع ومقاساته بالمتر.")
                        Text("• من جوه المشروع دوس على المخطط عشان تضيف كاميرا، واسحبها لمكانها الصح.")
                        Text("• اختار العدسة (2.8 / 4 / 6 / 8 / 12مم) — العدسة الواسعة بتغطي مساحة أكبر، والضيقة بتشوف أبعد.")
                        Text("• اربط كل كاميرا مخططة بجهاز حقيقي من السكانر — لو الجهاز ظهر في المسح تعرف إنها شغالة فعلًا على الشبكة.")
                        Text("• نسبة التغطية = قد إيه من مساحة المكان شايفاه الكاميرات. النقط العمياء (بالأحمر) هي الأماكن اللي مفيش كاميرا شايفاها — زوّد كاميرا أو غيّر العدسة.")
                        Text("• من التقرير تقدر تصدّر صورة أو PDF للعميل، ومعاه قائمة التسوق.")
                    }
                }
            }
        }

        // The LazyColumn below is still composed when the list is empty, so this message simply
        // sits above an empty list.
        if (projects.isEmpty()) {
            Text(
                s.noProjects,
                modifier = Modifier.padding(16.dp)
            )
        }

        LazyColumn(
            modifier = Modifier.fillMaxSize()
        ) {
            // Keying by id lets Compose keep each row's remembered coverage and date with the
            // right project when another project is deleted.
            items(projects, key = { it.id }) { project ->
                ProjectRow(
                    project = project,
                    language = language,
                    onOpen = {
                        navController.navigate("plan/${project.id}")
                    },
                    onDelete = {
                        PlanStore.delete(context, project.id)
                        projects = PlanStore.all()
                    }
                )
            }
        }
    }

    // Drawn outside the Column as an overlay; because it leaves composition when showAdd is false,
    // its text fields reset to their defaults each time it opens.
    if (showAdd) {
        AddProjectDialog(
            language = language,
            onDismiss = { showAdd = false },
            onCreate = { name, w, h ->
                val newProject = PlanStore.add(
                    context,
                    Project(
                        name = name,
                        planWidthM = w,
                        planHeightM = h
                    )
                )
                showAdd = false
                projects = PlanStore.all()
                navController.navigate("plan/${newProject.id}")
            }
        )
    }
}

/**
 * One card per project; tapping the card opens it, and the Delete button calls onDelete straight
 * away with no confirmation.
 */
@Composable
private fun ProjectRow(
    project: Project,
    language: String,
    onOpen: () -> Unit,
    onDelete: () -> Unit
) {
    val s = AppStrings.of(language)
    // Keyed on the project, so coverage is recomputed only when the Project value changes, not on
    // every recomposition of the list.
    val result = remember(project) {
        computeCoverage(
            project.planWidthM, project.planHeightM, project.cameras
        )
    }
    // Locale.US keeps the digits Western in the date string whatever the device language is;
    // createdAt is read as epoch milliseconds by Date(long).
    val df = remember(project) {
        SimpleDateFormat("dd/MM/yyyy", Locale.US)
            .format(Date(project.createdAt))
    }

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp)
            .clickable { onOpen() },
        elevation = CardDefaults.cardElevation(1.dp)
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            Row(modifier = Modifier.fillMaxWidth()) {
                Text(
                    project.name,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f)
                )
                TextButton(onClick = onDelete) {
                    Icon(Icons.Outlined.Delete, null)
                    Spacer(Modifier.width(4.dp))
                    Text(s.delete)
                }
            }
            Text("${s.date}: $df")
            // Percent is truncated, not rounded: a coverage of 87.9 shows as 87%.
            Text("${s.cameras}: ${project.cameras.size} — ${s.coverage}: ${result.percent.toInt()}%")
            // Sizes are truncated to whole meters, so a 12.5 m width shows as 12; the meter suffix
            // is the Arabic letter in both languages.
            Text("${s.area}: ${project.planWidthM.toInt()}م × ${project.planHeightM.toInt()}م")
        }
    }
}

/**
 * Collects a name and size as raw text and passes parsed, defaulted values to onCreate; it does
 * not close itself, so the caller must hide it.
 */
@Composable
private fun AddProjectDialog(
    language: String,
    onDismiss: () -> Unit,
    onCreate: (String, Float, Float) -> Unit
) {
    val s = AppStrings.of(language)
    val en = language == "en"
    // Name starts empty; if it is left blank or only whitespace, the default project name below is
    // used on create.
    var name by remember { mutableStateOf("") }
    // Width and height are held as strings so the user can type partial numbers; they are parsed
    // only when Create is pressed.
    var width by remember { mutableStateOf("20") }
    var height by remember { mutableStateOf("15") }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(onClick = {
                // Invalid or non-positive sizes fall back to the defaults
                val w = width.toFloatOrNull()?.takeIf { it > 0 } ?: 20f
                val h = height.toFloatOrNull()?.takeIf { it > 0 } ?: 15f
                onCreate(
                    name.ifBlank {
                        // Same text as the dialog title, so an unnamed project is saved under the
                        // dialog's heading.
                        if (en) "New project" else "مشروع جديد"
                    },
                    w,
                    h
                )
            }) { Text(s.create) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(s.cancel) }
        },
        title = { Text(if (en) "New project" else "مشروع جديد") },
        text = {
            Column {
                // Free text with no length or character limit; only blankness is checked on
                // create.
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(if (en) "Site name" else "اسم الموقع") }
                )
                Spacer(Modifier.height(8.dp))
                // The number keyboard only suggests digits; pasted or typed non-numeric text is
                // still accepted and handled by the fallback in the confirm button.
                OutlinedTextField(
                    value = width,
                    onValueChange = { width = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(if (en) "Width (m)" else "العرض (م)") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                )
                Spacer(Modifier.height(8.dp))
                // Height mirrors width; it becomes planHeightM, while width becomes planWidthM in
                // the new Project.
                OutlinedTextField(
                    value = height,
                    onValueChange = { height = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(if (en) "Height (m)" else "الطول (م)") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                )
            }
        }
    )
}
