/*
 * Loads one KPI assessment from the server and shows it as a vertical list of generated score
 * cards, ending with a submit button when the current role still has to submit. onCreate takes the
 * view model shared with the host activity and observes its achievement. onActivityCreated then
 * queries the server with the model's user and achievement ids and hands a non-null result to the
 * view model, and the observer redraws the container. The summary card writes into the same
 * KpiAchievement held by the view model, so submitting serialises that object with the edit in
 * place. Which fields are editable depends on selfAssess() and the employee and leader completed
 * flags.
 */
package com.landanor.linkservice.ui.kpi

import android.annotation.SuppressLint
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import com.google.gson.Gson
import com.landanor.linkservice.R
import com.landanor.linkservice.pojo.KpiAchievement
import com.landanor.linkservice.pojo.MainItem
import com.landanor.linkservice.pojo.PersonSummary
import com.landanor.linkservice.pojo.WorkScoreModel
import com.landanor.linkservice.retrofit.ApiCallback
import com.landanor.linkservice.retrofit.AppClient
import com.landanor.linkservice.ui.base.KtBaseFragment
import com.landanor.linkservice.ui.kpi.viewmodel.AssessmentViewModel
import com.landanor.linkservice.utils.DigitUtil
import com.landanor.linkservice.view.SureOrCancelDialog

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.fragment_kpi_assessment.*

class AssessmentFragment: KtBaseFragment() {



    // Takes no arguments; the ids used for loading come from the activity-scoped view model
    // instead of fragment arguments.
    companion object {
        fun newInstance() = AssessmentFragment()
    }

    // Assigned in onCreate with the activity as scope, so it is shared with the host activity;
    // every other method assumes onCreate has already run.
    private lateinit var assessmentViewModel: AssessmentViewModel

    // The click reads the achievement when the button is pressed, not when the card is built, so
    // it sees edits made after creation. isFullyScored only chooses which confirmation dialog and
    // tag are shown; confirming either one makes the same submitAssessment call.
    private fun generateSubmitTemplate(container: ViewGroup): View {
        val root = LayoutInflater.from(context).inflate(R.layout.kpi_score_template_submit, container, false)
        root.setOnClickListener {
            // The non-null assertion relies on this card existing only after showAchievement ran
            // with a non-null achievement.
            val achievement = this.assessmentViewModel.achievement.value!!
            val isSelf = this.assessmentViewModel.selfAssess()
            if(isFullyScored(achievement, isSelf)) {
                val dialog = SureOrCancelDialog.newInstance("提交后评价不可修改，是否提交？", "让我再想想", "提交")
                dialog.setOnSureClickListener {
                    submitAssessment(achievement, isSelf)
                }
                dialog.show(this.childFragmentManager, "submitHintDialog")
            } else {
                val dialog = SureOrCancelDialog.newInstance("有评分项为0分，是否提交？", "让我再想想", "提交")
                dialog.setOnSureClickListener {
                    submitAssessment(achievement, isSelf)
                }
                dialog.show(this.childFragmentManager, "zeroPointHintDialog")
            }
        }
        return root
    }

    @SuppressLint("SetTextI18n")
    private fun generateTemplate2(container: ViewGroup, mainItem: MainItem): View {
        // The cast is needed because sub-item views are added straight into this root.
        val root = LayoutInflater.from(context).inflate(R.layout.kpi_score_template_2, container, false) as ViewGroup

        val title = root.findViewById<TextView>(R.id.tv_title)
        // A rate of 0.25 gives a title suffix of "（25%）"; the value is rounded, so 0.333 shows as 33%.
        title.text = mainItem.mainitemName + "（${Math.round(mainItem.mainItemRate * 100)}%）"


        val achievement = this.assessmentViewModel.achievement.value!!
        // Adds one ItemAssessmentView per sub-item, in list order, below the title.
        for(subItem in mainItem.subItems) {
            // The leader score is hidden while self-assessing. The self score is editable only
            // while self-assessing before the employee has completed. The leader-edit flag checks
            // only leaderCompleted.
            val view = ItemAssessmentView.Builder(context!!)
                .setLeaderScoreVisible(!assessmentViewModel.selfAssess())
                .setSelfScoreEdit(assessmentViewModel.selfAssess() && !achievement.achievementUser.employeeCompleted)
                .setLeaderScoreEdit(!achievement.achievementUser.leaderCompleted)
                .setData(subItem)
                .build()
            root.addView(view)
        }

        return root
    }

    @SuppressLint("SetTextI18n")
    private fun generateTemplate3(container: ViewGroup, summary: PersonSummary): View {
        val root = LayoutInflater.from(context).inflate(R.layout.kpi_score_template_3, container, false)
        val textView = root.findViewById<EditText>(R.id.et_self_summary_comment)
        // Once the employee has completed, or while a leader assesses, the summary is shown
        // read-only and no watcher is attached, so later text changes never reach the model.
        if(!this.assessmentViewModel.selfAssess() || this.assessmentViewModel.achievement.value!!.achievementUser.employeeCompleted) {
            textView.isEnabled = false
            textView.hint = ""
        } else {
            // The watcher is attached before setText below, so the initial setText also fires it
            // and writes the same text back into summary.
            textView.addTextChangedListener(object: SimpleTextWatcher() {
                override fun afterTextChanged(s: Editable?) {
                    summary.summary = s.toString()
                }
            })
        }
        textView.setText(summary.summary)
        return root
    }

    @SuppressLint("SetTextI18n")
    private fun generateTemplate1(container: ViewGroup, workScoreModel: WorkScoreModel): View {
        val root = LayoutInflater.from(context).inflate(R.layout.kpi_score_template_1, container, false)
        val title = root.findViewById<TextView>(R.id.tv_summary)
        // Uses the same rounding as the main-item titles, so a rate of 0.4 gives 40%.
        title.text = "工作总结（${Math.round(workScoreModel.workScoreRate * 100)}%）"
        val score = root.findViewById<TextView>(R.id.tv_score)
        score.text = DigitUtil.format(workScoreModel.userWorkScore, 1)
        return root
    }

    // Results arrive on the main thread. A null model is dropped, so the previously shown cards
    // stay as they are.
    private fun loadAssessment(userId: Int, achievementId: Int) {
        AppClient.apiStore.queryKpiAssessment(userId, achievementId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : ApiCallback<KpiAchievement>(this) {
                override fun onResult(model: KpiAchievement?) {
                    if (model != null) {
                        assessmentViewModel.updateAchievement(model)
                    }
                }
            })
    }

    private fun showAchievement(achievement: KpiAchievement) {
        // Clearing first lets each new achievement value replace the cards instead of appending a
        // second set.
        ll_scores_container.removeAllViews()
        // The work-summary card appears only when the achievement contains a work score; it is
        // always first when present.
        if(achievement.workScoreModel.containsWorkScore) {
            ll_scores_container.addView(generateTemplate1(ll_scores_container, achievement.workScoreModel))
        }

        for(mainItem in achievement.mainItems) {
            ll_scores_container.addView(generateTemplate2(ll_scores_container, mainItem))
        }

        // The personal-summary card is always added, after every main item.
        ll_scores_container.addView(
            generateTemplate3(
                ll_scores_container,
                achievement.personSummary))

        // For example, when self-assessing with employeeCompleted already true, both flags are
        // false and no submit button is added.
        val needSubmitSelfScore = assessmentViewModel.selfAssess() && !achievement.achievementUser.employeeCompleted
        val needSubmitLeaderScore = !assessmentViewModel.selfAssess() && !achievement.achievementUser.leaderCompleted
        if(needSubmitSelfScore || needSubmitLeaderScore) {
            ll_scores_container.addView(
                generateSubmitTemplate(
                    ll_scores_container
                )
            )
        }

    }

    // Checks only the score of the current role and returns false at the first zero. For example,
    // employee scores 3, 0, 5 stop at the second sub-item. With no main items or no sub-items, it
    // returns true.
    private fun isFullyScored(achievement: KpiAchievement, isSelf: Boolean): Boolean {
        for(mainItem in achievement.mainItems) {
            for(subItem in mainItem.subItems) {
                if(isSelf) {
                    if(subItem.defineScore.employeeScore == 0) {
                        return false
                    }
                } else {
                    if(subItem.defineScore.leaderScore == 0) {
                        return false
                    }
                }
            }
        }
        return true
    }

    private fun submitAssessment(achievement: KpiAchievement, isSelf: Boolean) {
        // The whole achievement is sent as JSON, and the two flags are always opposite:
        // self-assessment sends true, false; leader assessment sends false, true.
        AppClient.apiStore.updateKpiAssessment(Gson().toJson(achievement), isSelf, !isSelf)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object: ApiCallback<Any>(this) {
                override fun onResult(model: Any?) {
                    // On success, the host activity is closed, so the page is never shown again
                    // after submitting.
                    Toast.makeText(activity, "成功", Toast.LENGTH_SHORT).show()
                    activity?.finish()
                }
            })
    }

    // The load starts here, after onCreate has registered the observer and after the view exists,
    // so the result can reach showAchievement and its container.
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        loadAssessment(assessmentViewModel.userId, assessmentViewModel.achievementId)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        assessmentViewModel = ViewModelProviders.of(activity!!).get(AssessmentViewModel::class.java)
        // A null achievement is ignored, so the container is only drawn once a loaded value is
        // present.
        assessmentViewModel.achievement.observe(this, Observer { achievement ->
            achievement?: return@Observer
            showAchievement(achievement)
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_kpi_assessment, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
