/*
 * Lists the selectable Z-Wave brands and reports the chosen one to the flow view model. The layout
 * supplies only the RecyclerView; onViewCreated gives the adapter a click listener that turns a
 * tapped BrandType into a ZWAVE_BRAND_SELECTED event.
 */
package com.ralvovo.dragon.innovateCda.result

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralvovo.dragon.R
import com.ralvovo.dragon.innovateCda.flow.CdaContract
import com.ralvovo.dragon.innovateCda.model.BrandType
import com.ralvovo.dragon.innovateCda.view.ZwaveBrandAdapter

class ZwaveBrandFragment : BaseCdaFragment() {
    companion object {
        fun newInstance() = ZwaveBrandFragment()
    }

    /**
     * The flow state this screen stands for, exposed through the property BaseCdaFragment
     * declares.
     */
    override val state = CdaContract.FlowState.STATE_SELECT_ZWAVE_BRAND

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.inno_cda_zwave_select_brand_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val recyclerView = view.findViewById<RecyclerView>(R.id.zwave_brand_select_recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(context)
        // setHasFixedSize lets RecyclerView skip measuring itself again when the adapter contents
        // change, because its own size does not depend on them.
        recyclerView.setHasFixedSize(true)
        recyclerView.adapter = ZwaveBrandAdapter(object : ZwaveBrandAdapter.OnBrandClickListener {
            override fun onBrandClick(brandType: BrandType) {
                viewModel.onEvent(
                    event = CdaContract.Event.ZWAVE_BRAND_SELECTED,
                    bundle = Bundle().apply {
                        // The brand is sent as its enum name string under the name of the
                        // ZWAVE_BRAND_NAME key, so the receiver must read it with that same key
                        // string.
                        putString(CdaContract.ZwaveBundleKey.ZWAVE_BRAND_NAME.name, brandType.name)
                    }
                )
            }
        })
    }
}
