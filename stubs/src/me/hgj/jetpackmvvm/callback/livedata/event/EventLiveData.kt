// Stand-in for the JetpackMvvm library's EventLiveData (the library is not served here); UnPeekLiveData does the work.
package me.hgj.jetpackmvvm.callback.livedata.event

import com.kunminx.architecture.ui.callback.UnPeekLiveData

/** A LiveData of events: an observer hears only the values set after it started observing. */
class EventLiveData<T> : UnPeekLiveData<T>()
