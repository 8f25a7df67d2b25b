/*
 * Plays one uri through an ExoPlayer rendered into this TextureView, with headers sent as default
 * request properties on every HTTP request. The player is built on the first attach. On detach it
 * is either only unbound from the texture, when retainedByChat is set, or released, so the next
 * attach builds a new one. The muted flag drives both volume and repeat: muted plays loop
 * silently, and unmuted ones play once and report their end through onEnded.
 */
package expo.modules.nechatlist

import android.content.Context
import android.graphics.Matrix
import android.view.TextureView

import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory

import kotlin.math.max

class InlineVideo(
  context: Context,
  private val uri: String,
  private val headers: Map<String, String>,
) : TextureView(context) {
  var onEnded: (() -> Unit)? = null
  /**
   * When true, detaching keeps the player alive so a later attach, such as moving into another
   * parent, resumes it; the player then stays until releasePlayer is called.
   */
  var retainedByChat = false
  private var player: ExoPlayer? = null
  /**
   * muted and paused are remembered so a player built later in onAttachedToWindow starts with the
   * last setPlayback values.
   */
  private var muted = true
  private var paused = false
  private var videoSize = VideoSize.UNKNOWN

  init {
    isOpaque = false
    isClickable = false
    // Kept transparent until the first frame renders, which avoids showing an empty texture;
    // releasePlayer resets this.
    alpha = 0f
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    val existing = player
    // On reattach with a retained player only the surface is rebound, so playback position and
    // state are kept.
    if (existing != null) {
      existing.setVideoTextureView(this)
      return
    }
    val http = DefaultHttpDataSource.Factory().setDefaultRequestProperties(headers)
    val next = ExoPlayer.Builder(context)
      .setMediaSourceFactory(
        DefaultMediaSourceFactory(
          DefaultDataSource.Factory(context, http),
        ),
      )
      .build()
    next.volume = if (muted) 0f else 1f
    next.repeatMode = if (muted) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
    next.setVideoTextureView(this)
    next.addListener(object : Player.Listener {
      override fun onPlaybackStateChanged(state: Int) {
        // Only unmuted playback reports the end; muted playback loops with REPEAT_MODE_ONE.
        if (state == Player.STATE_ENDED && !muted) onEnded?.invoke()
      }

      override fun onVideoSizeChanged(size: VideoSize) {
        // Stored so onSizeChanged can refit when the view size arrives after the video size.
        videoSize = size
        fitVideo()
      }

      override fun onRenderedFirstFrame() {
        animate().alpha(1f).setDuration(160).start()
      }
    })
    next.setMediaItem(MediaItem.fromUri(uri))
    next.prepare()
    next.playWhenReady = !paused
    player = next
  }

  // Center-crops the video into the view, honoring the pixel aspect ratio.
  private fun fitVideo() {
    // Both listeners call this, so whichever of view size and video size becomes known last
    // performs the fit.
    if (width <= 0 || height <= 0 || videoSize.width <= 0 || videoSize.height <= 0) return
    val videoWidth = videoSize.width * videoSize.pixelWidthHeightRatio
    val videoHeight = videoSize.height.toFloat()
    // A TextureView stretches the frame to fill the view, so the matrix rescales relative to that.
    // For a 200x200 view and a 640x360 square-pixel video, scale is max(0.3125, 0.556) = 0.556,
    // the matrix scales x by 1.78 and y by 1 around the center, and the sides are cropped.
    val scale = max(width / videoWidth, height / videoHeight)
    val matrix = Matrix()
    matrix.setScale(
      videoWidth * scale / width,
      videoHeight * scale / height,
      width / 2f,
      height / 2f,
    )
    setTransform(matrix)
  }

  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    super.onSizeChanged(w, h, oldw, oldh)
    fitVideo()
  }

  /**
   * Applies to the live player and also to any player built on a later attach.
   */
  fun setPlayback(muted: Boolean, paused: Boolean) {
    this.muted = muted
    this.paused = paused
    player?.volume = if (muted) 0f else 1f
    player?.repeatMode = if (muted) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
    player?.playWhenReady = !paused
  }

  /**
   * Unbinds and frees the player; the next attach builds a fresh one that starts from the
   * beginning.
   */
  fun releasePlayer() {
    player?.clearVideoTextureView(this)
    player?.release()
    player = null
    alpha = 0f
  }

  override fun onDetachedFromWindow() {
    if (retainedByChat) player?.clearVideoTextureView(this) else releasePlayer()
    super.onDetachedFromWindow()
  }
}
