/*
 * Shows a fixed step of the flow that tells the user where to find the device's QR code, setting
 * the title, picture and description from resources once the layout is inflated. Its only action
 * is the Z-Wave button, which sends an event to the viewModel inherited from BaseCdaFragment and
 * passes no data on.
 */
package com.ralvovo.dragon.innovateCda.result

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.ralvovo.dragon.R
import com.ralvovo.dragon.innovateCda.flow.CdaContract

class FindQrCodeFragment : BaseCdaFragment() {
    override val state = CdaContract.FlowState.STATE_FIND_QR_CODE

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.inno_cda_find_qr_code_fragment, container, false)


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val textViewTitle = view.findViewById<TextView>(R.id.text_title)
        val imageViewProduct = view.findViewById<ImageView>(R.id.img_cda)
        val textViewDescription = view.findViewById<TextView>(R.id.text_description)
        val buttonAddWithZWave = view.findViewById<Button>(R.id.add_zwave_button)

        textViewTitle.text = getString(R.string.inno_cda_title_find_qr_code)
        imageViewProduct.setImageResource(R.drawable.inno_cda_qr_code)
        textViewDescription.text = getString(R.string.inno_cda_describe_qr_code)

        buttonAddWithZWave.setBackgroundResource(R.drawable.inno_cda_dark_button)
        // The click carries no payload: unlike the screens with a Next button, nothing is bundled
        // for onNext.
        buttonAddWithZWave.setOnClickListener {
            viewModel.onEvent(CdaContract.Event.ZWAVE_CDA)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * No arguments are set, since this screen reads nothing from a Bundle.
         */
        fun newInstance(): FindQrCodeFragment {
            return FindQrCodeFragment()
        }
    }
}
