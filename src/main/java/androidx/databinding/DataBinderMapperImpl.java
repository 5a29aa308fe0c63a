package androidx.databinding;

/**
 * The app-level mapper that DataBindingUtil loads: the app module's mapper and, through its
 * collectDependencies, the libraries' mappers.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new com.sysavan.biggerteaching.DataBinderMapperImpl());
  }
}
