// Stand-in for the Kotlin Android Extensions' synthetic views of student_do_home_layout (the compiler plugin is not usable from Maven).
package kotlinx.android.synthetic.main.student_do_home_layout

import android.view.View
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.yanzhenjie.recyclerview.SwipeRecyclerView

/** The fragment's view with the id of this [name]. */
internal fun <T : View> Fragment.viewById(name: String): T =
    requireView().findViewById(resources.getIdentifier(name, "id", requireContext().packageName))

val Fragment.swipeRefresh: SwipeRefreshLayout get() = viewById("swipeRefresh")

val Fragment.recyclerView: SwipeRecyclerView get() = viewById("recyclerView")
