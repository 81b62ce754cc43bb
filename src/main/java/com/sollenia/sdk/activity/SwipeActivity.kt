/*
 * An open subclass of BaseActivity that adds no members of its own.
 */
package com.sollenia.sdk.activity

open class SwipeActivity : BaseActivity()
