/*
 * Shows the assessed user's header: leader and self scores, a combined score once both sides are
 * done, and the user's name, position and avatar. It reads the KpiAchievement from the
 * AssessmentViewModel owned by the host activity, so it shows whatever the activity puts there,
 * and it keeps the user id for the work link.
 */
package com.landanor.linkservice.ui.kpi

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.landanor.linkservice.R
import com.landanor.linkservice.pojo.KpiAchievement
import com.landanor.linkservice.ui.kpi.viewmodel.AssessmentViewModel
import com.landanor.linkservice.ui.mine.UserActivity
import com.landanor.linkservice.utils.glide.ImageLoader

import kotlinx.android.synthetic.main.fragment_assess_user.*

class AssessUserFragment : Fragment() {
    // Set by each bound achievement and stays 0 until the first one arrives, so a tap on tv_work
    // before then passes 0.
    private var userId: Int = 0

    companion object {
        fun newInstance() = AssessUserFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_assess_user, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The model is scoped to the activity, not to this fragment, so this is the instance the
        // activity filled in onCreate; null values are skipped and the views keep their last
        // content.
        ViewModelProviders.of(activity!!)
                .get(AssessmentViewModel::class.java)
                .achievement
                .observe(this, Observer { achievement ->
                    achievement?.let { bindAchievement(it) }
                })
    }

    private fun bindAchievement(achievement: KpiAchievement) {
        userId = achievement.userModel.userId
        val user = achievement.achievementUser
        tv_leader_score.setScoreSpanText("领导",user.leaderTotalScore, 0xFFFF8E44.toInt())
        tv_self_score.setScoreSpanText("自评",user.employeeTotalScore, 0xFF68C264.toInt())
        // For example, employee done but leader not hides the combined score and shows tv_work in
        // its place.
        if(user.employeeCompleted && user.leaderCompleted) {
            tv_combine_score.setScoreSpanText("综合", user.getFormatGeneralScore(), 0xFF3686FF.toInt())
            tv_combine_score.visibility = View.VISIBLE
            tv_work.visibility = View.GONE
        }else{
            tv_combine_score.visibility = View.GONE
            tv_work.visibility = View.VISIBLE
        }
        ImageLoader.displayCircleImage(this.context,R.drawable.head,achievement.userModel.fullAvatar,iv_avatar)
        tv_name.text = achievement.userModel.name
        tv_position.text = achievement.userModel.position
        // Each bind replaces this listener, so a tap opens the profile of the most recently bound
        // user.
        iv_avatar.setOnClickListener {
            UserActivity.start(it.context, achievement.userModel.userId)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Set once here, outside bindAchievement, so the tap reads the userId field at tap time
        // and follows later binds.
        tv_work.setOnClickListener {
            SummaryActivity.start(this.context!!, userId)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
