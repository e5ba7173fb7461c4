/*
 * Shows the outcome screen of the flow. onViewCreated binds the views and wires the button
 * listeners, then reads the result from the shared view model and passes whether its code equals
 * 200 into showResult. For failure, showResult swaps the icon, text and buttons; for success, it
 * builds a combined message. The view model is the shared state: the result, product and input
 * method come from it, and button taps report back to it or close the host activity. showResult
 * must run only after every lateinit view has been assigned.
 */
package com.ralvovo.dragon.innovateCda.result

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import com.ralvovo.dragon.OGWebViewActivity
import com.ralvovo.dragon.R
import com.ralvovo.dragon.innovateCda.flow.CdaContract
import com.ralvovo.dragon.innovateCda.model.CdaMessages
import com.ralvovo.dragon.innovateCda.model.CdaResult

class CdaResultFragment : BaseCdaFragment() {
    override val state = CdaContract.FlowState.STATE_CDA_RESULT
    /**
     * Assigned in onViewCreated before showResult reads it; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var cdaResult: CdaResult
    private lateinit var logoImageView: ImageView
    private lateinit var mainTitleTextView: TextView
    private lateinit var subTitleTextView1: TextView
    private lateinit var noteTextView: TextView
    private lateinit var groupFailButtons: Group
    private lateinit var successDoneButton: Button
    private lateinit var failedDoneButton: Button
    private lateinit var failedTryAgainButton: Button

    companion object {
        fun newInstance(): CdaResultFragment {
            return CdaResultFragment()
        }
    }

    private fun showResult(isSuccess: Boolean) {
        val product = viewModel.product
        if (!isSuccess) {
            successDoneButton.visibility = View.GONE
            groupFailButtons.visibility = View.VISIBLE
            logoImageView.setImageResource(R.drawable.inno_cda_fail)
            mainTitleTextView.visibility = View.GONE

            // A positive codeMessage is used directly as a string resource id. Zero or a negative
            // value falls back to a title chosen from the product and code, e.g. codeMessage 0
            // with code 404 uses CdaMessages.failureTitle(product, 404).
            val titleResId = if (cdaResult.codeMessage > 0) {
                cdaResult.codeMessage
            } else {
                CdaMessages.failureTitle(product, cdaResult.code)
            }
            subTitleTextView1.text = activity!!.getString(titleResId)

            // The reset link is set up only when the view model reports that this product and code
            // need a reset; otherwise noteTextView keeps its layout visibility.
            if (viewModel.needsReset(product, cdaResult.code)) {
                val resetUrl = viewModel.resetUrl(product.productId)
                val html = "<u><font color=#0000EE>" + getString(R.string.how_to_reset_my_device) + "</font></u>"
                noteTextView.visibility = View.VISIBLE
                noteTextView.isClickable = true
                // API 24 and later need the flags overload, while older versions only have the
                // single-argument form.
                noteTextView.text = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY) else Html.fromHtml(html)
                noteTextView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        // resetUrl is captured when the note is set up, so a click opens the URL
                        // computed at display time, passed with its title as intent extras.
                        val intent = Intent(activity, OGWebViewActivity::class.java)
                        intent.putExtra("title", getString(R.string.how_to_reset_my_device))
                        intent.putExtra("url", resetUrl)
                        startActivity(intent)
                    }
                })
            }
        } else {
            // On success, show the result message followed by any product-specific detail.
            var titleText = if (cdaResult.codeMessage != 0) context!!.getString(cdaResult.codeMessage) else ""
            val detailRes = CdaMessages.detailFor(product)
            if (detailRes > 0) {
                titleText += "\n\n" + context!!.getString(detailRes)
            }
            subTitleTextView1.setText(titleText)
        }
        // Runs for both outcomes; a non-positive resource id keeps the layout's default label.
        val doneRes = CdaMessages.doneButtonTextFor(product)
        if (doneRes > 0) {
            successDoneButton.text = getString(doneRes)
        }
    }

    override fun onPause() {
        super.onPause()
        viewModel.onEvent()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.inno_cda_cda_result_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setLoading(false)
        cdaResult = viewModel.getCdaResult()

        successDoneButton = view.findViewById(R.id.success_done)
        successDoneButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                viewModel.onDone()
            }
        })

        failedTryAgainButton = view.findViewById(R.id.try_again)
        failedDoneButton = view.findViewById(R.id.failed_done)
        groupFailButtons = view.findViewById(R.id.group_fail_buttons)
        failedDoneButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The failure Done button closes the whole host activity instead of notifying the
                // view model, as the success Done button does.
                activity!!.finish()
            }
        })

        logoImageView = view.findViewById(R.id.cda_result_mark_imageview)
        mainTitleTextView = view.findViewById(R.id.completed_textview)
        subTitleTextView1 = view.findViewById(R.id.sub_title_textview1)
        noteTextView = view.findViewById(R.id.note_textview)

        failedTryAgainButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Try again returns to the step matching how input was supplied: SCAN sends
                // EVENT_SCAN_QR_CODE, ENTER sends EVENT_ENTER_SN, and any other input method does
                // nothing.
                when (viewModel.getInputMethod()) {
                    CdaContract.InputMethod.SCAN -> viewModel.onEvent(CdaContract.Event.EVENT_SCAN_QR_CODE)
                    CdaContract.InputMethod.ENTER -> viewModel.onEvent(CdaContract.Event.EVENT_ENTER_SN)
                    else -> {}
                }
            }
        })

        failedDoneButton.setBackgroundResource(R.drawable.inno_cda_dark_button)

        // Only code 200 counts as success; every other code, e.g. 500, takes the failure path.
        showResult(cdaResult.code == 200)
    }
}
