/*
 * Shows one KPI staff row: the avatar, name, position and scores of a KpiAchievement, inflated
 * from kpi_item_staff. applyData stores the item and picks the score layout. When both evaluations
 * are complete it shows one composite score. Otherwise it shows separate self and leader scores.
 * The avatar click reads the stored item, so it does nothing until applyData has run.
 */
package com.landanor.linkservice.ui.kpi

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.landanor.linkservice.R
import com.landanor.linkservice.pojo.KpiAchievement
import com.landanor.linkservice.ui.mine.UserActivity
import com.landanor.linkservice.utils.glide.ImageLoader

class ItemStaffView : FrameLayout {
    constructor(context: Context?) : super(context) {
        init(context)
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        init(context)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(context)
    }

    private lateinit var avatarView: ImageView
    private lateinit var nameView: TextView
    private lateinit var positionView: TextView
    private lateinit var leaderScoreView: TextView
    private lateinit var selfScoreView: TextView
    private lateinit var compositeScoreView: TextView

    /**
     * Null until the first applyData call, and only applyData sets it.
     */
    var data: KpiAchievement? = null
        private set

    private fun init(context: Context?) {
        // With attachToRoot true the layout's views become children of this frame, so the
        // findViewById calls below find them. Every constructor calls init, so no construction
        // path skips this.
        LayoutInflater.from(context).inflate(R.layout.kpi_item_staff, this, true)
        avatarView = findViewById(R.id.iv_avatar)
        nameView = findViewById(R.id.tv_name)
        positionView = findViewById(R.id.tv_position)
        leaderScoreView = findViewById(R.id.tv_leader_score)
        selfScoreView = findViewById(R.id.tv_self_score)
        compositeScoreView = findViewById(R.id.tv_composite_score)
        // The handler reads data at click time, so a later applyData call changes which user opens
        // without registering a new listener.
        avatarView.setOnClickListener { view ->
            data?.userModel?.let {
                UserActivity.start(view.context, it.userId)
            }
        }
    }

    /**
     * Children added without their own params get full width and wrapped height.
     */
    override fun generateDefaultLayoutParams(): LayoutParams =
            LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

    fun applyData(data: KpiAchievement) {
        this.data = data
        val user = data.achievementUser
        // The composite score appears only when both flags are true. For example, employee done
        // and leader not done shows the self and leader views and hides the composite one.
        if (user.employeeCompleted && user.leaderCompleted) {
            compositeScoreView.setScoreSpanText("综合评分", user.getFormatGeneralScore(), 0xff3686ff.toInt(), 19f)
            // Both branches set all three visibilities, so reusing the view for another item never
            // leaves the previous item's score views visible.
            selfScoreView.visibility = View.GONE
            leaderScoreView.visibility = View.GONE
            compositeScoreView.visibility = View.VISIBLE
        } else {
            selfScoreView.setScoreSpanText("自评", user.employeeTotalScore, 0xff68c264.toInt())
            leaderScoreView.setScoreSpanText("领导", user.leaderTotalScore, 0xffff8e44.toInt())
            selfScoreView.visibility = View.VISIBLE
            leaderScoreView.visibility = View.VISIBLE
            compositeScoreView.visibility = View.GONE
        }
        ImageLoader.displayCircleImage(context, R.drawable.head, data.userModel.fullAvatar, avatarView)
        nameView.text = data.userModel.name
        positionView.text = data.userModel.position
    }
}
