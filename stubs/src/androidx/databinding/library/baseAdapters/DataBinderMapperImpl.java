// Stand-in for the mapper of androidx.databinding:databinding-adapters (not served here); it binds no layout.
package androidx.databinding.library.baseAdapters;

import androidx.databinding.MergedDataBinderMapper;

/** The adapters library has no layouts: a merged mapper with nothing added binds none. */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
}
