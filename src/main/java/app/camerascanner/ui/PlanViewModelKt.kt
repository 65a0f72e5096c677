@file:JvmName("PlanViewModelKt")

package app.camerascanner.ui

import app.camerascanner.model.Project
import java.io.File

/** File handle for the project's plan image, or null if absent. */
fun Project.planImageFile(): File? = planImagePath?.let { File(it) }?.takeIf { it.exists() }
