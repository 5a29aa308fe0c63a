package me.hgj.jetpackmvvm.demo.data.repository.request

/** The request object, for callers that ask for it as a function. */
fun getHttpRequestCoroutine(): HttpRequestManager = httpRequestCoroutine
