/*
 * Performs one-time process setup of the SDK: the clipboard and network helpers, Umeng analytics
 * with logging off and automatic page collection, the WeChat platform keys, and the Album picker.
 */
package com.sollenia.sdk

import android.content.Context
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.sollenia.sdk.helper.ClipboardHelper
import com.sollenia.sdk.helper.NetworkHelper
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure
import com.umeng.socialize.PlatformConfig
import com.yanzhenjie.album.Album
import com.yanzhenjie.album.AlbumConfig
import com.yanzhenjie.album.AlbumFile
import com.yanzhenjie.album.AlbumLoader
import java.util.Locale

object MrSdk {

  fun initialize(context: Context) {
    ClipboardHelper.initialize(context)
    NetworkHelper.initialize()
    UMConfigure.setLogEnabled(false)
    UMConfigure.init(context, "YOUR_UMENG_APP_KEY", "default", UMConfigure.DEVICE_TYPE_PHONE, null)
    PlatformConfig.setWeixin("YOUR_WECHAT_APP_ID", "YOUR_WECHAT_APP_SECRET")
    MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO)
    // Album is configured last. Its loader draws thumbnails with Glide using the device's default
    // locale.
    initAlbum(context)
  }

  private fun initAlbum(context: Context) {
    Album.initialize(
        AlbumConfig.newBuilder(context)
            .setAlbumLoader(object : AlbumLoader {
              override fun load(imageView: ImageView, albumFile: AlbumFile) {
                // Album files go to the URL overload with their path, so both overloads share one
                // Glide setup.
                load(imageView, albumFile.path)
              }

              override fun load(imageView: ImageView, url: String) {
                // The same placeholder image is shown while loading and when loading fails.
                Glide.with(imageView.context)
                    .load(url)
                    .error(R.mipmap.ic_ablum_place_holder)
                    .placeholder(R.mipmap.ic_ablum_place_holder)
                    .into(imageView)
              }
            })
            .setLocale(Locale.getDefault())
            .build()
    )
  }
}
