/*
 * A daily attendance screen that sends a sign-in or sign-out request for one setting and location
 * passed in the launch intent, then plays a greeting. The calendar field is shared state:
 * updateDateTime sets it to the current time, and the greeting, background and text-colour helpers
 * all read its day of week. On first layout the content is shifted up by scrollOffset. Each
 * successful request slides it by that same amount and cross-fades to the greeting layer. A
 * visible loading overlay marks a request in flight, and the click handlers check it before
 * sending another.
 */
package com.landanor.linkservice.ui.attendance

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.Animatable
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import com.landanor.linkservice.R
import com.landanor.linkservice.pojo.AttendanceSetting
import com.landanor.linkservice.retrofit.AppClient
import com.landanor.linkservice.retrofit.SilenceApiCallback
import com.landanor.linkservice.rxbus.MainRxBus
import com.landanor.linkservice.rxbus.event.AttentionEvent
import com.landanor.linkservice.ui.base.KtBaseActivity
import com.landanor.linkservice.utils.StatusBarUtils
import com.landanor.linkservice.utils.throttleClicks
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.android.synthetic.main.activity_attendance_sign.*
import org.jetbrains.anko.internals.AnkoInternals

class AttendanceSignActivity : KtBaseActivity() {

    companion object {
        /**
         * The four extras are stored under the same keys that signIn and signOut read back with
         * getIntExtra, getDoubleExtra and getStringExtra.
         */
        fun start(context: Context, settingId: Int, latitude: Double, longitude: Double, location: String) = context.startActivity(AnkoInternals.createIntent(context, AttendanceSignActivity::class.java, arrayOf("settingId" to settingId, "latitude" to latitude, "longitude" to longitude, "location" to location)))
    }

    /**
     * Set once by the layout listener, so later layout passes never re-apply the initial shift.
     */
    private var scrollReady = false
    /**
     * Pixel distance measured on first layout; used both for the initial upward shift and for the
     * slide after each successful request.
     */
    private var scrollOffset: Int = 0
    /**
     * Starts at construction time, so onCreate picks backgrounds from that day; updateDateTime
     * later moves it to the moment of the request.
     */
    private val calendar: Calendar = Calendar.getInstance()


    @SuppressLint("SetTextI18n")
    private fun updateDateTime(isSignIn: Boolean) {
        // Must run before the greeting and colour lookups below, because they read the day of week
        // from this calendar.
        calendar.timeInMillis = System.currentTimeMillis()
        val sdf = SimpleDateFormat("yyyy.MM.dd", Locale.getDefault())
        // Shows year.month.day, two spaces, then the full weekday name in the device locale.
        tv_date.text = "${sdf.format(calendar.timeInMillis)}  ${calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault())}"

        // Reuses the same formatter by swapping its pattern to a 24-hour clock.
        sdf.applyPattern("HH:mm:ss")
        tv_time.text = sdf.format(calendar.timeInMillis)

        tv_greet.text = getGreetingText(isSignIn)
        val colorTheme = getTextColor()
        tv_date.setTextColor(colorTheme)
        tv_time.setTextColor(colorTheme)
        tv_greet.setTextColor(colorTheme)
    }

    private fun getGreetingText(isSignIn: Boolean): String {
        // Each weekday has its own pair of messages, with the first used after sign-in and the
        // second after sign-out.
        when (calendar.get(Calendar.DAY_OF_WEEK)) {
            Calendar.MONDAY -> return if (isSignIn) {
                "成功不是凭梦想和希望，\n而是凭努力和实践。"
            } else {
                "随随便便浪费的时间，再也不能赢回来"
            }
            Calendar.TUESDAY -> return if (isSignIn) "每一天为明天" else "去摘，遥不可及的星"
            Calendar.WEDNESDAY -> return if (isSignIn) "发奋努力的背后，必有加倍的赏赐。" else "只要路是对的，就不怕路远"
            Calendar.THURSDAY -> return if (isSignIn) "志在峰巅的攀登者，\n不会陶醉在沿途的某个脚印之中。" else "累吗？\n累，但是很值得啊。"
            Calendar.FRIDAY -> return if (isSignIn) "不是你比别人差，只是付出不够多。" else "路在自己脚下，没有人可以决定我的方向。"
            Calendar.SATURDAY -> return if (isSignIn) "成功永远属于一直在跑的人" else "一个人的态度，决定他的高度。"
            Calendar.SUNDAY -> return if (isSignIn) "不要让安逸盗取我们的生命力" else "让努力成为一种习惯"
        }
        return if (isSignIn)
            "不要让安逸盗取我们的生命力"
        else
            "让努力成为一种习惯"
    }

    private fun playGreetAnimation() {
        // Fades the sign layer out and the greeting layer in, one second each.
        val greetStart = ObjectAnimator.ofFloat(ll_sign_layer, View.ALPHA, 1f, 0f).setDuration(1000)
        val greetEnd = ObjectAnimator.ofFloat(fl_greet_layer, View.ALPHA, 0f, 1f).setDuration(1000)

        val greetAnimatorSet = AnimatorSet()
        // The pivot sits at the left edge and vertical centre, so the pulse grows the text
        // rightwards without moving its start.
        tv_greet.pivotX = 0f
        tv_greet.pivotY = tv_greet.height / 2f
        // REVERSE with repeatCount 1 makes one pass from 1 to 1.05 and then back to 1.
        val scaleXAnimator = ObjectAnimator.ofFloat(tv_greet, View.SCALE_X, 1f, 1.05f).apply { repeatMode = ValueAnimator.REVERSE;repeatCount = 1 }
        val scaleYAnimator = ObjectAnimator.ofFloat(tv_greet, View.SCALE_Y, 1f, 1.05f).apply { repeatMode = ValueAnimator.REVERSE;repeatCount = 1 }
        greetAnimatorSet.play(scaleXAnimator).with(scaleYAnimator)
        // An AnimatorSet duration is applied to every child, so each pass takes 4000 ms and the
        // full grow-and-shrink takes 8000 ms.
        greetAnimatorSet.duration = 4000

        val entireAnimator = AnimatorSet()
        // Builder calls are relative to the played animator, so greetEnd and the pulse both begin
        // together after the 1000 ms fade-out ends.
        entireAnimator.play(greetStart).before(greetEnd).before(greetAnimatorSet)
        entireAnimator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator?) {
                // The layer is shown at zero alpha, so it stays invisible during the fade-out
                // until greetEnd raises it.
                fl_greet_layer.alpha = 0f
                fl_greet_layer.visibility = View.VISIBLE
            }
        })
        entireAnimator.start()
    }

    /**
     * Returns the pair (sign-in image, sign-out image) for the calendar's weekday.
     */
    private fun getBackgroundRes(): Pair<Int, Int> {
        var sign: Int
        val signOut: Int
        when (calendar.get(Calendar.DAY_OF_WEEK)) {
            Calendar.MONDAY -> {
                sign = R.drawable.attendance_bg_1_up
                signOut = R.drawable.attendance_bg_1_down
            }
            Calendar.TUESDAY -> {
                sign = R.drawable.attendance_bg_2_up
                signOut = R.drawable.attendance_bg_2_down
            }
            Calendar.WEDNESDAY -> {
                sign = R.drawable.attendance_bg_3_up
                signOut = R.drawable.attendance_bg_3_down
            }
            Calendar.THURSDAY -> {
                sign = R.drawable.attendance_bg_4_up
                signOut = R.drawable.attendance_bg_4_down
            }
            Calendar.FRIDAY -> {
                sign = R.drawable.attendance_bg_5_up
                signOut = R.drawable.attendance_bg_5_down
            }
            Calendar.SATURDAY -> {
                sign = R.drawable.attendance_bg_6_up
                signOut = R.drawable.attendance_bg_6_down
            }
            Calendar.SUNDAY -> {
                sign = R.drawable.attendance_bg_7_up
                signOut = R.drawable.attendance_bg_7_down
            }
            else -> {
                sign = R.drawable.attendance_bg_7_up
                signOut = R.drawable.attendance_bg_7_down
            }
        }
        return sign to signOut
    }

    private fun getTextColor(): Int {
        // Tuesday uses white text and every other day uses black, to match that day's backgrounds.
        return when (calendar.get(Calendar.DAY_OF_WEEK)) {
            Calendar.TUESDAY -> Color.WHITE
            else -> Color.BLACK
        }
    }

    private fun translateScrollView(offset: Int) {
        // Animates from the current translation, so the offset is relative: with scrollOffset 700
        // and a start of -700, sign-in ends at 0.
        ObjectAnimator.ofFloat(internal_scroll_view, View.TRANSLATION_Y, internal_scroll_view.translationY, internal_scroll_view.translationY + offset).setDuration(1000).start()
    }

    /**
     * Only drawables that implement Animatable are started; any other drawable is left alone.
     */
    private fun startAnimation(view: ImageView) {
        val drawable = view.drawable
        if (drawable is Animatable) {
            drawable.start()
        }
    }

    private fun stopAnimation(view: ImageView) {
        val drawable = view.drawable
        if (drawable is Animatable) {
            drawable.stop()
        }
    }

    private fun signIn() {
        // If an extra is missing, the request is sent with -1, 0.0 or null instead.
        val settingId = intent.getIntExtra("settingId", -1)
        val latitude = intent.getDoubleExtra("latitude", 0.0)
        val longitude = intent.getDoubleExtra("longitude", 0.0)
        val location = intent.getStringExtra("location")
        // The network call runs on the IO scheduler, and the callbacks are delivered on the main
        // thread, where views may be touched.
        AppClient.apiStore.signIn(settingId, latitude, longitude, location)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : SilenceApiCallback<AttendanceSetting>(this) {

                    override fun onSubscribe(d: Disposable) {
                        super.onSubscribe(d)
                        // A visible overlay is also the flag that stops the click handler from
                        // sending a second request.
                        iv_sign_in_overlay.visibility = View.VISIBLE
                        startAnimation(iv_sign_in_overlay)
                    }

                    override fun onResult(model: AttendanceSetting?) {
                        // Tells other bus subscribers that attendance data has changed.
                        MainRxBus.get().post(AttentionEvent())
                        translateScrollView(scrollOffset)
                        updateDateTime(true)
                        playGreetAnimation()
                    }

                    override fun onFinish() {
                        super.onFinish()
                        // Hiding the overlay re-enables the sign-in button, and onFinish runs this
                        // after success or failure.
                        iv_sign_in_overlay.visibility = View.INVISIBLE
                        stopAnimation(iv_sign_in_overlay)
                    }
                })
    }

    /**
     * Mirrors signIn, but calls the sign-out endpoint, slides in the opposite direction and shows
     * the sign-out greeting.
     */
    private fun signOut() {
        val settingId = intent.getIntExtra("settingId", -1)
        val latitude = intent.getDoubleExtra("latitude", 0.0)
        val longitude = intent.getDoubleExtra("longitude", 0.0)
        val location = intent.getStringExtra("location")
        AppClient.apiStore.signOut(settingId, latitude, longitude, location)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : SilenceApiCallback<AttendanceSetting>(this) {

                    override fun onSubscribe(d: Disposable) {
                        super.onSubscribe(d)
                        iv_sign_out_overlay.visibility = View.VISIBLE
                        startAnimation(iv_sign_out_overlay)
                    }

                    override fun onResult(model: AttendanceSetting?) {
                        MainRxBus.get().post(AttentionEvent())
                        // With the negated offset, translation goes from -700 to -1400 when
                        // scrollOffset is 700.
                        translateScrollView(-scrollOffset)
                        updateDateTime(false)
                        playGreetAnimation()
                    }

                    override fun onFinish() {
                        super.onFinish()
                        iv_sign_out_overlay.visibility = View.INVISIBLE
                        stopAnimation(iv_sign_out_overlay)
                    }
                })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_attendance_sign)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Replaces the default window transition with a fade.
            overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out)
        }

        StatusBarUtils.setStatusBarLightMode(this, true)

        // Once the scroll view has been laid out, shift the content so the sign-in image is centred
        scroll_view.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                // The check on bottom skips zero-size layout passes, so the offset is only
                // measured once the view has real dimensions.
                if (!scrollReady && bottom != 0) {
                    scrollReady = true
                    val drawingRect = Rect()
                    scroll_view.getDrawingRect(drawingRect)
                    // For example, an image 1200 px tall in a 1000 px viewport gives 1200 - 500 =
                    // 700, and the content moves up by 700.
                    scrollOffset = iv_sign_in.height - drawingRect.height() / 2
                    internal_scroll_view.translationY = -scrollOffset.toFloat()
                }
            }
        })
        // Clicks are throttled, and the overlay check also drops taps while a request is still
        // pending.
        tv_sign_in.throttleClicks().subscribe {
            if (iv_sign_in_overlay.visibility != View.VISIBLE && iv_sign_out_overlay.visibility != View.VISIBLE) {
                signIn()
            }
        }
        tv_sign_out.throttleClicks().subscribe {
            if (iv_sign_out_overlay.visibility != View.VISIBLE && iv_sign_in_overlay.visibility != View.VISIBLE) {
                signOut()
            }
        }

        // The pair's first element goes to the sign-in image and the second to the sign-out image.
        getBackgroundRes().apply {
            iv_sign_in.setImageResource(first)
            iv_sign_out.setImageResource(second)
        }

        // Background images start their own animation if their drawable is Animatable.
        startAnimation(iv_sign_in_background)
        startAnimation(iv_sign_out_background)

        // A click listener makes the layer clickable, so taps on empty areas are consumed instead
        // of reaching views beneath.
        ll_sign_layer.setOnClickListener(NoOpClickListener)

        // Tapping the greeting, once it is shown, closes the screen.
        fl_greet_layer.setOnClickListener {
            onBackPressed()
        }

        iv_back.setOnClickListener {
            onBackPressed()
        }
    }

    /**
     * A stateless singleton whose only job is to consume clicks.
     */
    private object NoOpClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
        }
    }
}
