package com.ralvovo.dragon.innovateCda.result

import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.ralvovo.dragon.R
import com.ralvovo.dragon.innovateCda.flow.CdaContract
import com.ralvovo.dragon.innovateCda.flow.CdaViewModel

/** A step of the setup flow, hosted by InnovateCdaActivity; all steps share the host's view model. */
abstract class BaseCdaFragment : Fragment() {
    abstract val state: CdaContract.FlowState

    val viewModel: CdaViewModel
        get() = ViewModelProvider(requireActivity()).get(CdaViewModel::class.java)

    fun setLoading(loading: Boolean) {
        viewModel.loading.value = loading
    }

    fun setNavigationVisible(visible: Boolean) {
        activity?.findViewById<View>(R.id.inno_cda_navigation)?.visibility = if (visible) View.VISIBLE else View.GONE
    }
}
