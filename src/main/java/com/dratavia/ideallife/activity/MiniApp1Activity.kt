/*
 * Subclasses MiniAppActivity; its companion extends Cache with this class, and cache forwards to
 * use.
 */
package com.dratavia.ideallife.activity

import com.google.gson.JsonObject

class MiniApp1Activity : MiniAppActivity() {
    companion object : Cache(MiniApp1Activity::class.java)

    override fun cache(activity: MiniAppActivity, params: JsonObject) {
        use(activity, params)
    }
}
