/*
 * Shows one assessment sub-item as a collapsible card with a self score and a leader score, each
 * set by a SeekBar with a comment field, and writes every edit straight into the bound SubItem's
 * defineScore. Each of the three constructors inflates the same layout, hides both comment panels
 * and wires the same listeners. Bar changes from user drags or from code go through updateScores,
 * which refreshes every score text and the item together. The Builder creates the view from a
 * Context, applies the edit and visibility flags, then binds the data last.
 */
package com.landanor.linkservice.ui.kpi

import android.annotation.SuppressLint
import android.content.Context
import android.support.v4.content.ContextCompat
import android.text.Editable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.SeekBar

import com.landanor.linkservice.R
import com.landanor.linkservice.pojo.SubItem

import kotlinx.android.synthetic.main.item_assessment.view.*

class ItemAssessmentView : FrameLayout {
    // Mirrors the self bar's progress; the bar listener and setData write it, and both scores are
    // passed together to updateScores.
    internal var selfScore = 0
    internal var leaderScore = 0
    // Item that receives edits; while it is null the listeners still update the texts but store
    // nothing.
    internal var item: SubItem? = null
    private var viewCache: HashMap<Int, View>? = null
    // Gates only the leader comment panel in toggleCommentVisibility; the leader bar itself stays
    // shown.
    private var leaderScoreVisible = true
    // Upper bound for both bars; setData replaces it with the item's subitemScore, or 10 when that
    // is null.
    internal var maxScore = 10

    // Both comment panels start GONE, so the first click on the summary row opens them.
    constructor(context: Context?) : super(context) {

        LayoutInflater.from(context).inflate(R.layout.item_assessment, this, true)

        ll_self_comment_container.visibility = View.GONE
        ll_leader_comment_container.visibility = View.GONE

        ll_summary_container.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                toggleCommentVisibility()
            }
        })

        // Fires for drags and for progress set in code, so the summary and the item follow either
        // source.
        sb_self_score.setOnSeekBarChangeListener(object : SimpleOnSeekBarChangeListener() {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                tv_self_score.text = progress.toString()
                selfScore = progress
                updateScores(selfScore, leaderScore, maxScore)
            }
        })

        sb_leader_score.setOnSeekBarChangeListener(object : SimpleOnSeekBarChangeListener() {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                tv_leader_score.text = progress.toString()
                leaderScore = progress
                updateScores(selfScore, leaderScore, maxScore)
            }
        })

        // Each edit overwrites employeeReason in the bound item; setText in setData also triggers
        // this watcher.
        et_self_comment.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                item?.let {
                    it.defineScore.employeeReason = s.toString()
                }
            }
        })

        et_leader_comment.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                item?.let {
                    it.defineScore.leaderReason = s.toString()
                }
            }
        })
    }


    // Same setup as the one-argument constructor, used when the view is inflated from XML with
    // attributes.
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout.item_assessment, this, true)

        ll_self_comment_container.visibility = View.GONE
        ll_leader_comment_container.visibility = View.GONE

        ll_summary_container.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                toggleCommentVisibility()
            }
        })

        sb_self_score.setOnSeekBarChangeListener(object : SimpleOnSeekBarChangeListener() {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                tv_self_score.text = progress.toString()
                selfScore = progress
                updateScores(selfScore, leaderScore, maxScore)
            }
        })

        sb_leader_score.setOnSeekBarChangeListener(object : SimpleOnSeekBarChangeListener() {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                tv_leader_score.text = progress.toString()
                leaderScore = progress
                updateScores(selfScore, leaderScore, maxScore)
            }
        })

        et_self_comment.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                item?.let {
                    it.defineScore.employeeReason = s.toString()
                }
            }
        })

        et_leader_comment.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                item?.let {
                    it.defineScore.leaderReason = s.toString()
                }
            }
        })
    }

    // Open or closed is read from the self panel alone; the leader panel follows it only while
    // leaderScoreVisible is true. For example, self panel GONE gives show = true, both panels
    // VISIBLE and the down arrow.
    internal fun toggleCommentVisibility() {
        val show = ll_self_comment_container.visibility != View.VISIBLE
        ll_self_comment_container.visibility = if (show) View.VISIBLE else View.GONE
        if (leaderScoreVisible) {
            ll_leader_comment_container.visibility = if (show) View.VISIBLE else View.GONE
        }
        iv_summary_arrow.setImageResource(if (show) R.drawable.bottomarrow else R.drawable.rightarrow)
    }

    // Max is set before progress because a SeekBar clamps progress to its current max: with an old
    // max of 10, a score of 15 out of 20 would otherwise be cut to 10.
    private fun setScoreBars(self: Int, leader: Int, max: Int) {
        sb_self_score.max = max
        sb_leader_score.max = max
        sb_self_score.progress = self
        sb_leader_score.progress = leader
    }

    fun enableLeaderScoreEdit(enable: Boolean) {
        sb_leader_score.isEnabled = enable
        // A null thumb removes the handle, so a disabled bar reads as a plain fill.
        sb_leader_score.thumb = if (enable) ContextCompat.getDrawable(context, R.drawable.kpi_score_bar_thumb_leader) else null
        et_leader_comment.isEnabled = enable

        if (!enable) {
            // Clearing the hint keeps a disabled, empty comment field blank instead of inviting
            // input.
            et_leader_comment.hint = ""
        }
    }

    fun enableLeaderScoreVisible(visible: Boolean) {
        // Only stores the flag; a panel that is already open stays open until the next toggle.
        this.leaderScoreVisible = visible
    }

    fun enableSelfScoreEdit(enable: Boolean) {
        sb_self_score.isEnabled = enable
        sb_self_score.thumb = if (enable) ContextCompat.getDrawable(context, R.drawable.kpi_score_bar_thumb_self) else null
        et_self_comment.isEnabled = enable

        if (!enable) {
            et_self_comment.hint = ""
        }
    }

    @SuppressLint("SetTextI18n")
    fun setData(item: SubItem?) {
        this.item = item

        // A null item or null defineScore gives 0 for both scores, and a null subitemScore gives a
        // max of 10.
        this.selfScore = item?.defineScore?.employeeScore ?: 0
        this.leaderScore = item?.defineScore?.leaderScore ?: 0
        this.maxScore = item?.subitemScore ?: 10

        tv_assess_title.text = item?.subitemName

        // Runs after this.item is assigned, so progress changes fired here write the scores into
        // the new item, not the previous one. A SeekBar only notifies its listener when progress
        // actually changes, so the summary texts are refreshed from the bars' progress afterwards.
        setScoreBars(selfScore, leaderScore, maxScore)
        // Reading back the bars picks up clamping: a stored score of 12 with a max of 10 leaves
        // the bar at 10, and updateScores then writes 10 into the item.
        this.selfScore = sb_self_score.progress
        this.leaderScore = sb_leader_score.progress
        updateScores(selfScore, leaderScore, maxScore)
        // A null reason shows as empty text, and the watcher then stores an empty string in the
        // item.
        et_self_comment.setText(item?.defineScore?.employeeReason)
        et_leader_comment.setText(item?.defineScore?.leaderReason)
    }

    @SuppressLint("SetTextI18n")
    fun updateScores(self: Int = 0, leader: Int = 0, max: Int = 10) {
        tv_summary_self_score.text = "$self"
        tv_summary_leader_score.text = "$leader"
        tv_summary_max_score.text = "  ($max)"

        tv_self_score.text = "$self"
        tv_leader_score.text = "$leader"

        // Both scores are written on every call, so moving one bar also rewrites the other score
        // with its current value.
        item?.let {
            it.defineScore.employeeScore = self
            it.defineScore.leaderScore = leader
        }
    }

    // All flags default to true, so a bare Builder gives a view where both scores can be edited
    // and both comment panels open together.
    class Builder(private val context: Context) {

        private var selfScoreEdit = true

        private var leaderScoreEdit = true
        private var leaderScoreVisibleFlag = true

        private var data: SubItem? = null

        /**
         * The data is optional; without it, build binds null, the max stays 10 and edits change
         * only the view.
         */
        fun setData(data: SubItem) : Builder {
            this.data = data

            return this
        }


        fun setLeaderScoreEdit(enable: Boolean): Builder {
            this.leaderScoreEdit = enable

            return this
        }

        fun setLeaderScoreVisible(visible: Boolean): Builder {
            this.leaderScoreVisibleFlag = visible

            return this
        }


        fun setSelfScoreEdit(enable: Boolean): Builder {
            this.selfScoreEdit = enable
            return this
        }


        fun build() : ItemAssessmentView {
            // Uses the one-argument constructor, so no XML attributes or style are applied.
            val view = ItemAssessmentView(this.context)

            view.enableSelfScoreEdit(this.selfScoreEdit)
            view.enableLeaderScoreEdit(this.leaderScoreEdit)
            view.enableLeaderScoreVisible(this.leaderScoreVisibleFlag)

            // Bound after the flags so that the item's scores reach the bars through the already
            // wired listeners.
            view.setData(this.data)

            return view
        }
    }

    // Same setup as the other constructors, with a default style attribute passed to FrameLayout.
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        LayoutInflater.from(context).inflate(R.layout.item_assessment, this, true)

        ll_self_comment_container.visibility = View.GONE
        ll_leader_comment_container.visibility = View.GONE

        ll_summary_container.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                toggleCommentVisibility()
            }
        })

        sb_self_score.setOnSeekBarChangeListener(object : SimpleOnSeekBarChangeListener() {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                tv_self_score.text = progress.toString()
                selfScore = progress
                updateScores(selfScore, leaderScore, maxScore)
            }
        })

        sb_leader_score.setOnSeekBarChangeListener(object : SimpleOnSeekBarChangeListener() {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                tv_leader_score.text = progress.toString()
                leaderScore = progress
                updateScores(selfScore, leaderScore, maxScore)
            }
        })

        et_self_comment.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                item?.let {
                    it.defineScore.employeeReason = s.toString()
                }
            }
        })

        // Each edit overwrites leaderReason in the bound item, even when leader editing is
        // disabled and the text is set only by setData.
        et_leader_comment.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                item?.let {
                    it.defineScore.leaderReason = s.toString()
                }
            }
        })
    }
}
