// Stand-in for the JetpackMvvm library's generated data binding mapper (the library is not served here).
package me.hgj.jetpackmvvm;

import androidx.databinding.MergedDataBinderMapper;

/** The library has no layouts: a merged mapper with nothing added binds none. */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
}
