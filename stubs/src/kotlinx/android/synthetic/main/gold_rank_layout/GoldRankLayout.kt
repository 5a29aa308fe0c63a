// Stand-in for the Kotlin Android Extensions' synthetic views of gold_rank_layout (the compiler plugin is not usable from Maven).
package kotlinx.android.synthetic.main.gold_rank_layout

import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import kotlinx.android.synthetic.main.student_do_home_layout.viewById

val Fragment.swipeRefresh: SwipeRefreshLayout get() = viewById("swipeRefresh")
