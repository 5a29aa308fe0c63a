package com.sysavan.biggerteaching.ui;

import static org.junit.Assert.assertEquals;

import androidx.fragment.app.Fragment;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.sysavan.biggerteaching.AppRun;
import com.sysavan.biggerteaching.MainActivity;
import com.sysavan.biggerteaching.R;
import com.sysavan.biggerteaching.databinding.HomeLayoutBinding;
import com.sysavan.biggerteaching.ui.fragment.HomeFragment;
import com.sysavan.biggerteaching.ui.fragment.SettingFragment;
import com.sysavan.biggerteaching.ui.fragment.bookresources.BookOneFragment;
import com.sysavan.biggerteaching.ui.fragment.bookresources.BookResourcesFragment;
import com.sysavan.biggerteaching.ui.fragment.bookresources.BookTwoFragment;
import com.sysavan.biggerteaching.ui.fragment.ranking.HomeworkRankingFragment;

import com.yanzhenjie.recyclerview.SwipeRecyclerView;

import java.io.IOException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The nav graph that MainActivity hosts: Home leads to the book levels, a unit's resources, Settings and the homework ranking. */
@RunWith(RobolectricTestRunner.class)
public class NavGraphTest {

    @BeforeClass
    public static void startServer() throws IOException {
        AppRun.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppRun.stopServer();
    }

    @Test
    public void homeReachesEveryDestination() {
        AppRun.cacheLogin();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        HomeFragment home = (HomeFragment) AppRun.currentFragment(main);
        HomeLayoutBinding binding = home.getMDatabind();

        binding.rlHomeworkRank.performClick(); // 作业排行
        assertEquals(HomeworkRankingFragment.class, shown(main).getClass());
        main.getOnBackPressedDispatcher().onBackPressed();
        binding = ((HomeFragment) shown(main)).getMDatabind();
        binding.getRoot().findViewById(R.id.home_setting).performClick(); // the binding's click.toSetting()
        assertEquals(SettingFragment.class, shown(main).getClass());
        main.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(HomeFragment.class, shown(main).getClass());

        tap(shown(main), 0); // 钢琴启蒙
        assertEquals(BookOneFragment.class, shown(main).getClass());
        tap(shown(main), 0); // its first lesson
        assertEquals(BookTwoFragment.class, shown(main).getClass());
        tap(shown(main), 1); // the lesson's resources
        Fragment resources = shown(main);
        assertEquals(BookResourcesFragment.class, resources.getClass());
        assertEquals(1012, resources.requireArguments().getInt("pid"));
    }

    private static Fragment shown(MainActivity main) {
        AppRun.pass(10);
        return AppRun.currentFragment(main);
    }

    /** Taps item [position] of the fragment's list once the server's page is in it. */
    private static void tap(Fragment fragment, int position) {
        SwipeRecyclerView list = fragment.requireView().findViewById(R.id.recyclerView);
        if (list == null) {
            list = fragment.requireView().findViewById(R.id.recycler_view);
        }
        SwipeRecyclerView shown = list;
        BaseQuickAdapter<?, ?> adapter = (BaseQuickAdapter<?, ?>) shown.getOriginAdapter();
        AppRun.waitFor("the list", () -> adapter.getData().size() > position
                && shown.findViewHolderForAdapterPosition(position) != null);
        shown.findViewHolderForAdapterPosition(position).itemView.performClick();
    }
}
