/*
 * Callback contract: call takes an Int type, while callUrlPlay defaults to doing nothing.
 */
package com.sysavan.biggerteaching.ui.interface_

interface OpCall {
    fun call(type:Int)
    fun callUrlPlay(url:String){}
}
