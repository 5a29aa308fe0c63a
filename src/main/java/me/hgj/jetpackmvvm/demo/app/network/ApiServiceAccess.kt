package me.hgj.jetpackmvvm.demo.app.network

/** The API service, for callers that ask for it as a function. */
fun getApiService(): ApiService = apiService
