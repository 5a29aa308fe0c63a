package com.sysavan.biggerteaching.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

/**
 * Holds the views of R.layout.teacher_student_layout that the screens use.
 */
public abstract class TeacherStudentLayoutBinding extends ViewDataBinding {
  protected TeacherStudentLayoutBinding(Object _bindingComponent, View _root, int _localFieldCount) {
    super(_bindingComponent, _root, _localFieldCount);
  }
}
