/*
 * Shows the Z-Wave exclusion step for FlowState.STATE_ZWAVE_EXCLUDE. It reuses the Z-Wave
 * operation layout shared with the include step and fills in its own title, image and description.
 * The description is written by CdaMessages.setExcludeDescription, which receives the device model
 * of the view model's product, so the text can differ per model.
 */
package com.ralvovo.dragon.innovateCda.result

import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.ralvovo.dragon.R
import com.ralvovo.dragon.innovateCda.flow.CdaContract.FlowState
import com.ralvovo.dragon.innovateCda.model.CdaMessages

class ZWaveExcludeFragment : BaseCdaFragment() {

    companion object {

        fun newInstance(): ZWaveExcludeFragment {
            return ZWaveExcludeFragment()
        }
    }

    override val state = FlowState.STATE_ZWAVE_EXCLUDE

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.inno_cda_zwave_operation_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val title = view.findViewById<TextView>(R.id.text_title)
        val image = view.findViewById<ImageView>(R.id.img_cda)

        val description = view.findViewById<TextView>(R.id.text_description)
        title.text = getString(R.string.inno_cda_title_init_device)
        image.setImageResource(R.drawable.inno_cda_zwave_initialization_p4)
        // The description is made scrollable before its text is filled, so long model-specific
        // instructions stay readable inside the fixed text view.
        description.movementMethod = ScrollingMovementMethod.getInstance()
        CdaMessages.setExcludeDescription(description, viewModel.product.deviceModel)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
