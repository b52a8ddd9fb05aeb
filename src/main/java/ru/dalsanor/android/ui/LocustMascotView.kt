/*
 * Shows a mascot that follows the VPN connection state with one of three looks: a still
 * disconnected image, a still connecting image with expanding radar rings drawn in onDraw, or a
 * looping frame animation once connected. Connected frames are decoded from assets on a single
 * background thread into an AtomicReference that the UI thread reads. The pendingShowConnected
 * flag covers a Connected state that arrives before decoding finishes: each decode outcome posts
 * back and switches only if the flag is still set. A Choreographer callback that reposts itself
 * drives playback, and detaching stops both the frame loop and the radar animator.
 */
package ru.dalsanor.android.ui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.os.SystemClock
import android.util.AttributeSet
import android.view.Choreographer
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.core.content.ContextCompat

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

import kotlin.math.min

import org.json.JSONObject

import ru.dalsanor.android.R
import ru.dalsanor.android.vpn.VpnConnectionState

class LocustMascotView
@JvmOverloads
constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {
    // Frames in playback order plus the delay between them.
    data class DecodedSequence(
        val bitmaps: List<Bitmap>,
        val frameIntervalMs: Long,
    )

    companion object {
        const val BROKEN_ANIM_WEBP_NAME = "locust_connected_anim"
        const val OBSOLETE_CONNECTED_NAME = "locust_connected"

        const val CONNECTED_FIRST_NAME = "locust_connected_first"
        const val CONNECTED_ASSET_DIR = "connected_frames"

        /**
         * Runs on the calling thread and throws on a missing manifest, a non-positive frameCount
         * or any frame that fails to decode, so the caller gets either the whole sequence or an
         * exception.
         */
        fun decodeFrameSequence(context: Context): DecodedSequence {
            val assets = context.assets
            val manifest = JSONObject(assets.open("$CONNECTED_ASSET_DIR/manifest.json").bufferedReader().use { it.readText() })
            // Clamping to at least 1 keeps the division at the return from dividing by zero.
            val fps = manifest.optInt("fps", 12).coerceAtLeast(1)
            val count = manifest.optInt("frameCount", 0)
            require(count > 0) { "connected frameCount missing" }
            val opts = BitmapFactory.Options().apply {
                inPreferredConfig = Bitmap.Config.ARGB_8888
                inPremultiplied = true
            }
            val bitmaps = ArrayList<Bitmap>(count)
            // Frame names use a three-digit zero-padded index, so index 7 reads
            // connected_frames/frame_007.webp.
            repeat(count) { index ->
                val name = "frame_${index.toString().padStart(3, '0')}.webp"
                val path = "$CONNECTED_ASSET_DIR/$name"
                assets.open(path).use { input ->
                    bitmaps.add(
                        BitmapFactory.decodeStream(input, null, opts)
                            ?: error("failed to decode $path"),
                    )
                }
            }
            // Integer division, so 12 fps gives 83 ms and 30 fps gives 33 ms.
            return DecodedSequence(bitmaps, 1000L / fps)
        }
    }

    private enum class Visual { Disconnected, Connecting, Connected }

    private val image: ImageView
    private val radarPaint: Paint
    private var currentVisual = Visual.Disconnected
    // Set when Connected is requested and cleared by switchToConnected or by going Disconnected;
    // the posted decode callbacks read it to decide whether to switch.
    private var pendingShowConnected = false

    // The decode thread writes this and the UI thread reads it; framesReady says whether a load
    // has completed.
    private val frames = AtomicReference<List<Bitmap>>(emptyList())
    private val framesReady = AtomicBoolean(false)
    // The default matches the 12 fps fallback and is replaced by the decoded interval.
    private var frameIntervalMs = 83L

    private val decodeExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    private var playingConnected = false
    private var frameIndex = 0
    private var lastFrameAt = 0L
    private var choreographerCallback: Choreographer.FrameCallback? = null

    private var radarAnimator: ValueAnimator? = null
    private var radarProgress = 0f
    private var showRadar = false

    init {
        image = ImageView(context).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
            setBackgroundColor(Color.TRANSPARENT)
        }
        radarPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 3f * resources.displayMetrics.density
            color = ContextCompat.getColor(context, R.color.locust_green)
            alpha = 160
        }
        // Without this, a ViewGroup skips onDraw and the radar rings would never appear.
        setWillNotDraw(false)
        setBackgroundColor(Color.TRANSPARENT)
        setLayerType(LAYER_TYPE_SOFTWARE, null)
        addView(image)
        image.setBackgroundColor(Color.TRANSPARENT)
        image.setLayerType(LAYER_TYPE_SOFTWARE, null)
        image.setImageResource(R.drawable.locust_disconnected)
        // Starts decoding at construction so the frames are usually ready by the time Connected
        // arrives.
        preloadConnectedFrames()
    }

    fun applyState(state: VpnConnectionState) {
        when (state) {
            VpnConnectionState.Disconnected,
            VpnConnectionState.Failed,
            VpnConnectionState.Disconnecting,
            -> setVisual(Visual.Disconnected)

            VpnConnectionState.Preparing,
            VpnConnectionState.Connecting,
            -> setVisual(Visual.Connecting)

            // Connected goes through requestConnected instead of setVisual so it can wait for
            // frames.
            VpnConnectionState.Connected -> requestConnected()
        }
    }

    // Until frames exist, the connecting look with radar stays as a placeholder, and a decode is
    // scheduled whose posted callback completes the switch.
    private fun requestConnected() {
        pendingShowConnected = true
        if (framesReady.get() && frames.get().isNotEmpty()) {
            switchToConnected()
            return
        }
        if (currentVisual != Visual.Connecting) {
            setVisual(Visual.Connecting)
        }
        preloadConnectedFrames()
    }

    private fun setVisual(visual: Visual) {
        // Repeating the same look is a no-op, except Connected, which would restart playback from
        // frame 0.
        if (visual == currentVisual && visual != Visual.Connected) return
        when (visual) {
            Visual.Disconnected -> {
                // Clearing the flag stops a decode that finishes late from jumping to the
                // connected animation after a disconnect.
                pendingShowConnected = false
                stopConnectedPlayback()
                stopRadar()
                image.setImageResource(R.drawable.locust_disconnected)
                currentVisual = visual
            }
            Visual.Connecting -> {
                stopConnectedPlayback()
                image.setImageResource(R.drawable.locust_connecting)
                startRadar()
                currentVisual = visual
                preloadConnectedFrames()
            }
            Visual.Connected -> switchToConnected()
        }
        invalidate()
    }

    private fun switchToConnected() {
        val list = frames.get()
        // With no frames this returns without touching state, so pendingShowConnected stays set
        // for the decode callback.
        if (list.isEmpty()) return
        stopRadar()
        frameIndex = 0
        // Resetting the clock gives frame 0 a full interval before the loop advances.
        lastFrameAt = SystemClock.uptimeMillis()
        image.setImageBitmap(list[0])
        currentVisual = Visual.Connected
        pendingShowConnected = false
        playingConnected = true
        startFrameLoop()
        invalidate()
    }

    private fun preloadConnectedFrames() {
        if (framesReady.get() && frames.get().isNotEmpty()) {
            if (pendingShowConnected) switchToConnected()
            return
        }
        decodeExecutor.execute {
            try {
                val decoded = decodeFrameSequence(context)
                frames.set(decoded.bitmaps)
                frameIntervalMs = decoded.frameIntervalMs
                framesReady.set(true)
                // View calls must run on the UI thread, so the switch is posted.
                post {
                    if (pendingShowConnected) switchToConnected()
                }
            } catch (_: Exception) {
                // Fall back to the single static connected frame.
                post {
                    // If the drawable is not a BitmapDrawable the post returns early and
                    // framesReady stays false, so a later preload tries decoding again.
                    val bmp = (ContextCompat.getDrawable(context, R.drawable.locust_connected_first) as? BitmapDrawable)?.bitmap ?: return@post
                    frames.set(listOf(bmp))
                    framesReady.set(true)
                    if (pendingShowConnected) switchToConnected()
                }
            }
        }
    }

    private fun startFrameLoop() {
        // Removes any earlier callback so only one loop posts frames.
        stopFrameLoopOnly()
        val cb = object : Choreographer.FrameCallback {
            override fun doFrame(frameTimeNanos: Long) {
                // Returning without reposting ends the loop.
                if (!playingConnected) return
                val list = frames.get()
                if (list.isEmpty()) return
                val now = SystemClock.uptimeMillis()
                // Advances by elapsed time, not per vsync: at 83 ms on a 60 Hz display (about 16.7
                // ms per frame) it advances roughly every fifth callback. The modulo wraps, so
                // with 24 frames index 23 goes back to 0.
                if (now - lastFrameAt >= frameIntervalMs) {
                    lastFrameAt = now
                    frameIndex = (frameIndex + 1) % list.size
                    image.setImageBitmap(list[frameIndex])
                    image.invalidate()
                    image.setBackgroundColor(Color.TRANSPARENT)
                }
                // Reposting keeps the loop alive; stopFrameLoopOnly removes the stored callback to
                // end it.
                Choreographer.getInstance().postFrameCallback(this)
            }
        }
        choreographerCallback = cb
        Choreographer.getInstance().postFrameCallback(cb)
    }

    private fun stopFrameLoopOnly() {
        choreographerCallback?.let { Choreographer.getInstance().removeFrameCallback(it) }
        choreographerCallback = null
    }

    private fun stopConnectedPlayback() {
        playingConnected = false
        stopFrameLoopOnly()
    }

    private fun startRadar() {
        showRadar = true
        // Cancelling first keeps two animators from updating radarProgress at once.
        radarAnimator?.cancel()
        radarAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            // One ring cycle takes 1.6 s and repeats until stopRadar cancels it.
            duration = 1600L
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            addUpdateListener {
                radarProgress = it.animatedValue as Float
                invalidate()
            }
            start()
        }
    }

    private fun stopRadar() {
        showRadar = false
        radarAnimator?.cancel()
        radarAnimator = null
        invalidate()
    }

    // Draws three rings a third of a cycle apart, centred at 42% of the height. At progress 0.5
    // the phases are 0.5, 0.833 and 0.167; phase 0.5 gives radius 0.675 × maxR and alpha (1 − 0.5)
    // × 180 = 90, so rings fade as they grow.
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (!showRadar) return
        val cx = width / 2f
        val cy = height * 0.42f
        val maxR = min(width, height) * 0.42f
        repeat(3) { i ->
            val phase = (radarProgress + i / 3f) % 1f
            val r = maxR * (0.35f + 0.65f * phase)
            radarPaint.alpha = ((1f - phase) * 180).toInt().coerceIn(0, 180)
            canvas.drawCircle(cx, cy, r, radarPaint)
        }
    }

    // Stops the Choreographer loop and the infinite animator so neither keeps running for a view
    // that is off screen.
    override fun onDetachedFromWindow() {
        stopConnectedPlayback()
        stopRadar()
        super.onDetachedFromWindow()
    }
}
