/*
 * Lets the user type a device serial number by hand instead of scanning it. The Next button runs
 * three checks in order: empty field, InputValidator format, then a DialogUtils.checkInput call.
 * Only when all three pass does it hand the number on through viewModel.onNext after a short
 * delay, while Scan again returns to scanning through an event.
 */
package com.ralvovo.dragon.innovateCda.result

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import com.ralvovo.dragon.DialogUtils
import com.ralvovo.dragon.R
import com.ralvovo.dragon.innovateCda.flow.CdaContract
import com.ralvovo.utils.InputValidator

class ManualEnterSnFragment : BaseCdaFragment() {
    override val state = CdaContract.FlowState.STATE_MANUAL_ENTER_SN

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.inno_cda_manual_enter_sn_fragment, container, false)


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val buttonScanAgain = view.findViewById<Button>(R.id.button_scan_again)
        val buttonNext = view.findViewById<Button>(R.id.layout_common_cda_next)
        val editTextSn = view.findViewById<EditText>(R.id.edit_text_sn)

        buttonScanAgain.setOnClickListener {
            viewModel.onEvent(CdaContract.Event.EVENT_SCAN_QR_CODE)
        }
        buttonNext.setOnClickListener {
            val editSerialNumber = editTextSn.text.toString()
            // An empty field stops here with a toast, so the validator never receives an empty
            // string.
            if (editSerialNumber.isEmpty()) {
                Toast.makeText(context, R.string.no_empty_field, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            if (!InputValidator.isSerialNumberValid(editSerialNumber)) {
                Toast.makeText(context, R.string.invalid_sn, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // Continues only when checkInput returns true; the first two failures have already
            // returned from the listener.
            if (DialogUtils.checkInput(
                    context,
                    getString(R.string.inno_cda_title_enter_sn_number),
                    editSerialNumber
                )
            ) {
                // After 300 ms the bundle is built from the field's text, read again at that
                // moment, and ARGUMENT_2 marks the number as typed rather than scanned
                // (InputMethod.ENTER).
                Handler().postDelayed({
                    val bundle = Bundle()
                    bundle.putString("ARGUMENT_1", editTextSn.text.toString())
                    bundle.putSerializable("ARGUMENT_2", CdaContract.InputMethod.ENTER)
                    viewModel.onNext(bundle)
                }, 300)
            }
        }

        buttonNext.setBackgroundResource(R.drawable.inno_cda_dark_button)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        fun newInstance(): ManualEnterSnFragment {
            return ManualEnterSnFragment()
        }
    }
}
