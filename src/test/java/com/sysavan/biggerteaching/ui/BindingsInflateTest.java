package com.sysavan.biggerteaching.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.sysavan.biggerteaching.R;
import com.sysavan.biggerteaching.databinding.BookOneLayoutBinding;
import com.sysavan.biggerteaching.databinding.BookResourceLayoutBinding;
import com.sysavan.biggerteaching.databinding.BookTwoLayoutBinding;
import com.sysavan.biggerteaching.databinding.HomeLayoutBinding;
import com.sysavan.biggerteaching.databinding.LoginLayoutBinding;
import com.sysavan.biggerteaching.viewmodel.login.LoginViewModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Every layout of the app's binder mapper inflates into its binding class, and the bound views work. */
@RunWith(RobolectricTestRunner.class)
public class BindingsInflateTest {
    private static final String[] LAYOUTS = {
        "activity_main", "background_layout", "book_one_layout", "book_resource_layout",
        "book_resources_background_layout", "book_two_layout", "error_layout", "exam_select_layout",
        "examination_paper_layout", "ff_glod_layout", "gdx_play_layout", "gold_rank_layout", "home_layout",
        "login_layout", "mpf_palyer_layout", "pic_full_screen_layout", "pic_look_layout",
        "pic_look_portait_layout", "rank_layout", "school_student_layout", "setting_background_layout",
        "setting_layout", "student_do_home_layout", "teacher_student_layout", "to_sdk_layout",
        "video_player_layout", "welcome_layout"};

    private final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

    private <T extends ViewDataBinding> T inflate(int layout) {
        return DataBindingUtil.inflate(LayoutInflater.from(activity), layout, null, false);
    }

    @Test
    public void everyLayoutInflatesIntoItsBinding() throws ClassNotFoundException {
        for (String layout : LAYOUTS) {
            StringBuilder name = new StringBuilder("com.sysavan.biggerteaching.databinding.");
            for (String word : layout.split("_")) {
                name.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
            }
            int id = activity.getResources().getIdentifier(layout, "layout", activity.getPackageName());
            ViewDataBinding binding = inflate(id);
            assertEquals(layout, Class.forName(name + "Binding"), binding.getClass().getSuperclass());
        }
    }

    @Test
    public void loginFieldsAreTwoWay() {
        LoginLayoutBinding binding = inflate(R.layout.login_layout);
        LoginViewModel viewModel = new LoginViewModel();
        binding.setViewmodel(viewModel);
        EditText name = binding.getRoot().findViewById(R.id.user_name);
        EditText password = binding.getRoot().findViewById(R.id.password);

        viewModel.getUserName().set("13800000001");
        binding.executePendingBindings();
        assertEquals("13800000001", name.getText().toString());
        assertEquals(View.VISIBLE, binding.clearUsername.getVisibility());
        assertEquals(View.GONE, binding.clearPassword.getVisibility());

        password.setText("teach123");
        assertEquals("teach123", viewModel.getPassword().get());
    }

    @Test
    public void theListsAreTheViewsTheScreensLookUp() {
        HomeLayoutBinding home = inflate(R.layout.home_layout);
        assertSame(home.getRoot().findViewById(R.id.recyclerView), home.recyclerView);
        assertSame(home.getRoot().findViewById(R.id.swipeRefresh), home.swipeRefresh);
        BookOneLayoutBinding one = inflate(R.layout.book_one_layout);
        assertSame(one.getRoot().findViewById(R.id.swipeRefresh), one.swipeRefresh);
        BookTwoLayoutBinding two = inflate(R.layout.book_two_layout);
        assertSame(two.getRoot().findViewById(R.id.recyclerView), two.recyclerView);
        assertSame(two.getRoot().findViewById(R.id.swipeRefresh), two.swipeRefresh);
        BookResourceLayoutBinding resources = inflate(R.layout.book_resource_layout);
        assertSame(resources.getRoot().findViewById(R.id.swipeRefresh), resources.swipeRefresh);
    }
}
