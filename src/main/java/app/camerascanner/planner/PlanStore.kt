/*
 * Keeps projects in a singleton in-memory list mirrored to a JSON array file in the app's files
 * directory, with plan images copied to plans/plan_<id>.png. load reads the file once and must run
 * before add, update or delete, since a later first load replaces the list with the file's
 * contents. Every mutation rewrites the whole file through save.
 */
package app.camerascanner.planner

import android.content.Context
import android.net.Uri
import app.camerascanner.model.PlanCamera
import app.camerascanner.model.Project
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream

object PlanStore {
    private var projects: MutableList<Project> = mutableListOf()
    /**
     * Set before reading, so a missing or unreadable file is not retried.
     */
    private var loaded = false
    private const val FILE_NAME = "projects.json"

    /**
     * Returns the live backing list, unlike all, which returns a copy.
     */
    fun load(context: Context): List<Project> {
        if (loaded) return projects
        loaded = true
        val file = File(context.filesDir, FILE_NAME)
        if (!file.exists()) return projects
        try {
            val arr = JSONArray(file.readText())
            val list = mutableListOf<Project>()
            for (i in 0 until arr.length()) {
                // A malformed entry is skipped while the rest still load.
                runCatching { list.add(projectFromJson(arr.getJSONObject(i))) }
            }
            projects = list
        } catch (_: Throwable) {
            // An unreadable file is set aside, so the next save does not write over its projects.
            file.renameTo(File(context.filesDir, "$FILE_NAME.bad"))
        }
        return projects
    }

    fun all(): List<Project> = projects.toList()

    fun get(id: String): Project? = projects.firstOrNull { it.id == id }

    fun save(context: Context) {
        // Errors are swallowed, so callers get no sign that a write failed.
        try {
            val arr = JSONArray()
            projects.forEach { arr.put(projectToJson(it)) }
            File(context.filesDir, FILE_NAME).writeText(arr.toString())
        } catch (_: Throwable) {}
    }

    fun add(context: Context, project: Project): Project {
        projects.add(project)
        save(context)
        return project
    }

    fun update(context: Context, project: Project) {
        val i = projects.indexOfFirst { it.id == project.id }
        // Acts as an upsert: an unknown id is appended.
        if (i >= 0) projects[i] = project else projects.add(project)
        save(context)
    }

    fun delete(context: Context, id: String) {
        projects.removeAll { it.id == id }
        // This is the same path importPlanImage writes, and a missing file is ignored.
        val planFile = File(context.filesDir, "plans/plan_$id.png")
        planFile.delete()
        save(context)
    }

    /**
     * Copies the content to plans/plan_<projectId>.png under that name, whatever its real format.
     * It returns the absolute path, or null if anything throws, and storing the path in the
     * project is left to the caller.
     */
    fun importPlanImage(context: Context, projectId: String, uri: Uri): String? {
        return try {
            val dir = File(context.filesDir, "plans")
            dir.mkdirs()
            val dst = File(dir, "plan_$projectId.png")
            context.contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(dst).use { output -> input.copyTo(output) }
            }
            dst.absolutePath
        } catch (_: Throwable) { null }
    }

    private fun projectToJson(p: Project): JSONObject {
        val o = JSONObject()
        o.put("id", p.id); o.put("name", p.name); o.put("createdAt", p.createdAt)
        o.put("planWidthM", p.planWidthM.toDouble()); o.put("planHeightM", p.planHeightM.toDouble())
        o.put("planImagePath", p.planImagePath)
        // org.json drops a key that is put with a null value, so a null pixelsPerMeter, planImagePath
        // or linkedDeviceIp is absent from the file and reads back as null.
        o.put("pxPerMeter", p.pixelsPerMeter?.toDouble())
        val cams = JSONArray()
        p.cameras.forEach { c ->
            val co = JSONObject()
            co.put("id", c.id); co.put("name", c.name)
            co.put("x", c.x.toDouble()); co.put("y", c.y.toDouble())
            co.put("directionDeg", c.directionDeg.toDouble())
            co.put("lensMm", c.lensMm.toDouble()); co.put("heightM", c.heightM.toDouble())
            co.put("tiltDeg", c.tiltDeg.toDouble())
            co.put("linkedDeviceIp", c.linkedDeviceIp)
            cams.put(co)
        }
        o.put("cameras", cams)
        return o
    }

    private fun projectFromJson(o: JSONObject): Project {
        val cameras = mutableListOf<PlanCamera>()
        val arr = o.optJSONArray("cameras") ?: JSONArray()
        for (i in 0 until arr.length()) {
            val c = arr.getJSONObject(i)
            cameras.add(PlanCamera(
                id = c.optString("id"), name = c.optString("name"),
                x = c.optDouble("x").toFloat(), y = c.optDouble("y").toFloat(),
                directionDeg = c.optDouble("directionDeg").toFloat(),
                lensMm = c.optDouble("lensMm").toFloat(),
                heightM = c.optDouble("heightM").toFloat(),
                tiltDeg = c.optDouble("tiltDeg", 30.0).toFloat(),
                linkedDeviceIp = c.optString("linkedDeviceIp").takeIf { it.isNotBlank() }
            ))
        }
        // A missing size defaults to a 20 × 15 m plan, and a missing createdAt defaults to 0.
        return Project(
            id = o.optString("id"), name = o.optString("name"),
            createdAt = o.optLong("createdAt"),
            planWidthM = o.optDouble("planWidthM", 20.0).toFloat(),
            planHeightM = o.optDouble("planHeightM", 15.0).toFloat(),
            planImagePath = o.optString("planImagePath").takeIf { it.isNotBlank() },
            pixelsPerMeter = if (o.isNull("pxPerMeter")) null else o.optDouble("pxPerMeter").toFloat(),
            cameras = cameras
        )
    }
}
