/*
 * Builds a PlanViewModel for one project ID, because the view model needs that ID in its
 * constructor and has no default constructor.
 */
package app.camerascanner.ui

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class PlanViewModelFactory(
    private val app: Application,
    private val projectId: String,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        PlanViewModel(app, projectId) as T
}
