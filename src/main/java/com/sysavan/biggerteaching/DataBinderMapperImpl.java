package com.sysavan.biggerteaching;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.sysavan.biggerteaching.databinding.ActivityMainBindingImpl;
import com.sysavan.biggerteaching.databinding.BackgroundLayoutBindingImpl;
import com.sysavan.biggerteaching.databinding.BookOneLayoutBindingImpl;
import com.sysavan.biggerteaching.databinding.BookResourceLayoutBindingImpl;
import com.sysavan.biggerteaching.databinding.BookResourcesBackgroundLayoutBindingImpl;
import com.sysavan.biggerteaching.databinding.BookTwoLayoutBindingImpl;
import com.sysavan.biggerteaching.databinding.ErrorLayoutBindingImpl;
import com.sysavan.biggerteaching.databinding.ExamSelectLayoutBindingImpl;
import com.sysavan.biggerteaching.databinding.ExaminationPaperLayoutBindingImpl;
import com.sysavan.biggerteaching.databinding.FfGlodLayoutBindingImpl;
import com.sysavan.biggerteaching.databinding.GdxPlayLayoutBindingImpl;
import com.sysavan.biggerteaching.databinding.GoldRankLayoutBindingImpl;
import com.sysavan.biggerteaching.databinding.HomeLayoutBindingImpl;
import com.sysavan.biggerteaching.databinding.LoginLayoutBindingImpl;
import com.sysavan.biggerteaching.databinding.MpfPalyerLayoutBindingImpl;
import com.sysavan.biggerteaching.databinding.PicFullScreenLayoutBindingImpl;
import com.sysavan.biggerteaching.databinding.PicLookLayoutBindingImpl;
import com.sysavan.biggerteaching.databinding.PicLookPortaitLayoutBindingImpl;
import com.sysavan.biggerteaching.databinding.RankLayoutBindingImpl;
import com.sysavan.biggerteaching.databinding.SchoolStudentLayoutBindingImpl;
import com.sysavan.biggerteaching.databinding.SettingBackgroundLayoutBindingImpl;
import com.sysavan.biggerteaching.databinding.SettingLayoutBindingImpl;
import com.sysavan.biggerteaching.databinding.StudentDoHomeLayoutBindingImpl;
import com.sysavan.biggerteaching.databinding.TeacherStudentLayoutBindingImpl;
import com.sysavan.biggerteaching.databinding.ToSdkLayoutBindingImpl;
import com.sysavan.biggerteaching.databinding.VideoPlayerLayoutBindingImpl;
import com.sysavan.biggerteaching.databinding.WelcomeLayoutBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Resolves binding classes for this module's layouts. The same 27 layouts appear in three places:
 * INTERNAL_LAYOUT_ID_LOOKUP, the tag strings in the single-view switch, and InnerLayoutIdLookup. A
 * layout added to only one of them fails at lookup or at tag check.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Local ids start at 1 because SparseIntArray.get returns 0 for a missing key, so 0 has to mean
   * "not one of these layouts". A constant set to 0 would make its layout unreachable.
   */
  private static final int LAYOUT_ACTIVITYMAIN = 1;

  private static final int LAYOUT_BACKGROUNDLAYOUT = 2;

  private static final int LAYOUT_BOOKONELAYOUT = 3;

  private static final int LAYOUT_BOOKRESOURCELAYOUT = 4;

  private static final int LAYOUT_BOOKRESOURCESBACKGROUNDLAYOUT = 5;

  private static final int LAYOUT_BOOKTWOLAYOUT = 6;

  private static final int LAYOUT_ERRORLAYOUT = 7;

  private static final int LAYOUT_EXAMSELECTLAYOUT = 8;

  private static final int LAYOUT_EXAMINATIONPAPERLAYOUT = 9;

  private static final int LAYOUT_FFGLODLAYOUT = 10;

  private static final int LAYOUT_GDXPLAYLAYOUT = 11;

  private static final int LAYOUT_GOLDRANKLAYOUT = 12;

  private static final int LAYOUT_HOMELAYOUT = 13;

  private static final int LAYOUT_LOGINLAYOUT = 14;

  private static final int LAYOUT_MPFPALYERLAYOUT = 15;

  private static final int LAYOUT_PICFULLSCREENLAYOUT = 16;

  private static final int LAYOUT_PICLOOKLAYOUT = 17;

  private static final int LAYOUT_PICLOOKPORTAITLAYOUT = 18;

  private static final int LAYOUT_RANKLAYOUT = 19;

  private static final int LAYOUT_SCHOOLSTUDENTLAYOUT = 20;

  private static final int LAYOUT_SETTINGBACKGROUNDLAYOUT = 21;

  private static final int LAYOUT_SETTINGLAYOUT = 22;

  private static final int LAYOUT_STUDENTDOHOMELAYOUT = 23;

  private static final int LAYOUT_TEACHERSTUDENTLAYOUT = 24;

  private static final int LAYOUT_TOSDKLAYOUT = 25;

  private static final int LAYOUT_VIDEOPLAYERLAYOUT = 26;

  private static final int LAYOUT_WELCOMELAYOUT = 27;

  /**
   * Keys are R.layout resource ids and values are the local constants above. 27 is the initial
   * capacity and equals the number of entries put below.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(27);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_main, LAYOUT_ACTIVITYMAIN);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.background_layout, LAYOUT_BACKGROUNDLAYOUT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.book_one_layout, LAYOUT_BOOKONELAYOUT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.book_resource_layout, LAYOUT_BOOKRESOURCELAYOUT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.book_resources_background_layout, LAYOUT_BOOKRESOURCESBACKGROUNDLAYOUT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.book_two_layout, LAYOUT_BOOKTWOLAYOUT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.error_layout, LAYOUT_ERRORLAYOUT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.exam_select_layout, LAYOUT_EXAMSELECTLAYOUT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.examination_paper_layout, LAYOUT_EXAMINATIONPAPERLAYOUT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.ff_glod_layout, LAYOUT_FFGLODLAYOUT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.gdx_play_layout, LAYOUT_GDXPLAYLAYOUT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.gold_rank_layout, LAYOUT_GOLDRANKLAYOUT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.home_layout, LAYOUT_HOMELAYOUT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.login_layout, LAYOUT_LOGINLAYOUT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.mpf_palyer_layout, LAYOUT_MPFPALYERLAYOUT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.pic_full_screen_layout, LAYOUT_PICFULLSCREENLAYOUT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.pic_look_layout, LAYOUT_PICLOOKLAYOUT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.pic_look_portait_layout, LAYOUT_PICLOOKPORTAITLAYOUT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.rank_layout, LAYOUT_RANKLAYOUT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.school_student_layout, LAYOUT_SCHOOLSTUDENTLAYOUT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.setting_background_layout, LAYOUT_SETTINGBACKGROUNDLAYOUT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.setting_layout, LAYOUT_SETTINGLAYOUT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.student_do_home_layout, LAYOUT_STUDENTDOHOMELAYOUT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.teacher_student_layout, LAYOUT_TEACHERSTUDENTLAYOUT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.to_sdk_layout, LAYOUT_TOSDKLAYOUT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.video_player_layout, LAYOUT_VIDEOPLAYERLAYOUT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.welcome_layout, LAYOUT_WELCOMELAYOUT);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    // The 0 from a missed SparseIntArray lookup skips the whole block, so an unknown id never
    // reaches the tag check.
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      // A listed layout whose root has no tag cannot be verified, so it fails here instead of
      // returning null.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_ACTIVITYMAIN: {
          if ("layout/activity_main_0".equals(tag)) {
            return new ActivityMainBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_main is invalid. Received: " + tag);
        }
        case  LAYOUT_BACKGROUNDLAYOUT: {
          if ("layout/background_layout_0".equals(tag)) {
            return new BackgroundLayoutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for background_layout is invalid. Received: " + tag);
        }
        case  LAYOUT_BOOKONELAYOUT: {
          if ("layout/book_one_layout_0".equals(tag)) {
            return new BookOneLayoutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for book_one_layout is invalid. Received: " + tag);
        }
        case  LAYOUT_BOOKRESOURCELAYOUT: {
          if ("layout/book_resource_layout_0".equals(tag)) {
            return new BookResourceLayoutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for book_resource_layout is invalid. Received: " + tag);
        }
        case  LAYOUT_BOOKRESOURCESBACKGROUNDLAYOUT: {
          if ("layout/book_resources_background_layout_0".equals(tag)) {
            return new BookResourcesBackgroundLayoutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for book_resources_background_layout is invalid. Received: " + tag);
        }
        case  LAYOUT_BOOKTWOLAYOUT: {
          if ("layout/book_two_layout_0".equals(tag)) {
            return new BookTwoLayoutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for book_two_layout is invalid. Received: " + tag);
        }
        case  LAYOUT_ERRORLAYOUT: {
          if ("layout/error_layout_0".equals(tag)) {
            return new ErrorLayoutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for error_layout is invalid. Received: " + tag);
        }
        case  LAYOUT_EXAMSELECTLAYOUT: {
          if ("layout/exam_select_layout_0".equals(tag)) {
            return new ExamSelectLayoutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for exam_select_layout is invalid. Received: " + tag);
        }
        case  LAYOUT_EXAMINATIONPAPERLAYOUT: {
          if ("layout/examination_paper_layout_0".equals(tag)) {
            return new ExaminationPaperLayoutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for examination_paper_layout is invalid. Received: " + tag);
        }
        case  LAYOUT_FFGLODLAYOUT: {
          if ("layout/ff_glod_layout_0".equals(tag)) {
            return new FfGlodLayoutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for ff_glod_layout is invalid. Received: " + tag);
        }
        case  LAYOUT_GDXPLAYLAYOUT: {
          if ("layout/gdx_play_layout_0".equals(tag)) {
            return new GdxPlayLayoutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for gdx_play_layout is invalid. Received: " + tag);
        }
        case  LAYOUT_GOLDRANKLAYOUT: {
          if ("layout/gold_rank_layout_0".equals(tag)) {
            return new GoldRankLayoutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for gold_rank_layout is invalid. Received: " + tag);
        }
        case  LAYOUT_HOMELAYOUT: {
          if ("layout/home_layout_0".equals(tag)) {
            return new HomeLayoutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for home_layout is invalid. Received: " + tag);
        }
        case  LAYOUT_LOGINLAYOUT: {
          if ("layout/login_layout_0".equals(tag)) {
            return new LoginLayoutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for login_layout is invalid. Received: " + tag);
        }
        case  LAYOUT_MPFPALYERLAYOUT: {
          if ("layout/mpf_palyer_layout_0".equals(tag)) {
            return new MpfPalyerLayoutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for mpf_palyer_layout is invalid. Received: " + tag);
        }
        case  LAYOUT_PICFULLSCREENLAYOUT: {
          if ("layout/pic_full_screen_layout_0".equals(tag)) {
            return new PicFullScreenLayoutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for pic_full_screen_layout is invalid. Received: " + tag);
        }
        case  LAYOUT_PICLOOKLAYOUT: {
          if ("layout/pic_look_layout_0".equals(tag)) {
            return new PicLookLayoutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for pic_look_layout is invalid. Received: " + tag);
        }
        case  LAYOUT_PICLOOKPORTAITLAYOUT: {
          if ("layout/pic_look_portait_layout_0".equals(tag)) {
            return new PicLookPortaitLayoutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for pic_look_portait_layout is invalid. Received: " + tag);
        }
        case  LAYOUT_RANKLAYOUT: {
          if ("layout/rank_layout_0".equals(tag)) {
            return new RankLayoutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for rank_layout is invalid. Received: " + tag);
        }
        case  LAYOUT_SCHOOLSTUDENTLAYOUT: {
          if ("layout/school_student_layout_0".equals(tag)) {
            return new SchoolStudentLayoutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for school_student_layout is invalid. Received: " + tag);
        }
        case  LAYOUT_SETTINGBACKGROUNDLAYOUT: {
          if ("layout/setting_background_layout_0".equals(tag)) {
            return new SettingBackgroundLayoutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for setting_background_layout is invalid. Received: " + tag);
        }
        case  LAYOUT_SETTINGLAYOUT: {
          if ("layout/setting_layout_0".equals(tag)) {
            return new SettingLayoutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for setting_layout is invalid. Received: " + tag);
        }
        case  LAYOUT_STUDENTDOHOMELAYOUT: {
          if ("layout/student_do_home_layout_0".equals(tag)) {
            return new StudentDoHomeLayoutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for student_do_home_layout is invalid. Received: " + tag);
        }
        case  LAYOUT_TEACHERSTUDENTLAYOUT: {
          if ("layout/teacher_student_layout_0".equals(tag)) {
            return new TeacherStudentLayoutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for teacher_student_layout is invalid. Received: " + tag);
        }
        case  LAYOUT_TOSDKLAYOUT: {
          if ("layout/to_sdk_layout_0".equals(tag)) {
            return new ToSdkLayoutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for to_sdk_layout is invalid. Received: " + tag);
        }
        case  LAYOUT_VIDEOPLAYERLAYOUT: {
          if ("layout/video_player_layout_0".equals(tag)) {
            return new VideoPlayerLayoutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for video_player_layout is invalid. Received: " + tag);
        }
        case  LAYOUT_WELCOMELAYOUT: {
          if ("layout/welcome_layout_0".equals(tag)) {
            return new WelcomeLayoutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for welcome_layout is invalid. Received: " + tag);
        }
      }
    }
    // Reached when the id is not in INTERNAL_LAYOUT_ID_LOOKUP. Null tells the caller that this
    // mapper does not handle the layout.
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // A null or empty array returns null before any lookup, so views[0] is never read out of
    // bounds.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      // Same rule as the single-view case: a listed layout must have a tag on its first root.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
      }
    }
    return null;
  }

  /**
   * Does the reverse of the tag check by turning a root tag string into its R.layout id. A null or
   * unknown tag gives 0, the same "not found" value the SparseIntArray uses.
   */
  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    // The null test must come before unboxing. Otherwise an unknown tag would throw
    // NullPointerException instead of returning 0.
    return tmpVal == null ? 0 : tmpVal;
  }

  /**
   * Turns a BR id into its variable name. Any id outside 0 to 3 gives null, because
   * SparseArray.get returns null for a missing key.
   */
  @Override
  public String convertBrIdToString(int localId) {
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(3);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    result.add(new com.chad.library.DataBinderMapperImpl());
    result.add(new me.hgj.jetpackmvvm.DataBinderMapperImpl());
    return result;
  }

  /**
   * The holder class is initialized only on the first read of sKeys. The name table is therefore
   * built only if convertBrIdToString is called.
   */
  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(4);

    static {
      // Each entry repeats a BR constant with the same value. viewModel (2) and viewmodel (3) are
      // separate keys because names are case-sensitive.
      sKeys.put(0, "_all");
      sKeys.put(1, "click");
      sKeys.put(2, "viewModel");
      sKeys.put(3, "viewmodel");
    }
  }

  /**
   * Initialized only on the first getLayoutId call with a non-null tag. Keys must match the tag
   * strings checked in the single-view getDataBinder character for character.
   */
  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(27);

    static {
      sKeys.put("layout/activity_main_0", R.layout.activity_main);
      sKeys.put("layout/background_layout_0", R.layout.background_layout);
      sKeys.put("layout/book_one_layout_0", R.layout.book_one_layout);
      sKeys.put("layout/book_resource_layout_0", R.layout.book_resource_layout);
      sKeys.put("layout/book_resources_background_layout_0", R.layout.book_resources_background_layout);
      sKeys.put("layout/book_two_layout_0", R.layout.book_two_layout);
      sKeys.put("layout/error_layout_0", R.layout.error_layout);
      sKeys.put("layout/exam_select_layout_0", R.layout.exam_select_layout);
      sKeys.put("layout/examination_paper_layout_0", R.layout.examination_paper_layout);
      sKeys.put("layout/ff_glod_layout_0", R.layout.ff_glod_layout);
      sKeys.put("layout/gdx_play_layout_0", R.layout.gdx_play_layout);
      sKeys.put("layout/gold_rank_layout_0", R.layout.gold_rank_layout);
      sKeys.put("layout/home_layout_0", R.layout.home_layout);
      sKeys.put("layout/login_layout_0", R.layout.login_layout);
      sKeys.put("layout/mpf_palyer_layout_0", R.layout.mpf_palyer_layout);
      sKeys.put("layout/pic_full_screen_layout_0", R.layout.pic_full_screen_layout);
      sKeys.put("layout/pic_look_layout_0", R.layout.pic_look_layout);
      sKeys.put("layout/pic_look_portait_layout_0", R.layout.pic_look_portait_layout);
      sKeys.put("layout/rank_layout_0", R.layout.rank_layout);
      sKeys.put("layout/school_student_layout_0", R.layout.school_student_layout);
      sKeys.put("layout/setting_background_layout_0", R.layout.setting_background_layout);
      sKeys.put("layout/setting_layout_0", R.layout.setting_layout);
      sKeys.put("layout/student_do_home_layout_0", R.layout.student_do_home_layout);
      sKeys.put("layout/teacher_student_layout_0", R.layout.teacher_student_layout);
      sKeys.put("layout/to_sdk_layout_0", R.layout.to_sdk_layout);
      sKeys.put("layout/video_player_layout_0", R.layout.video_player_layout);
      sKeys.put("layout/welcome_layout_0", R.layout.welcome_layout);
    }
  }
}
