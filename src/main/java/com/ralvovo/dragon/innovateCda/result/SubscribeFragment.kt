/*
 * Presents the subscription offer for FlowState.STATE_SUBSCRIBE and opens the web store subscribe
 * page when the view model asks. The plan code travels in the SERVICE_PLAN argument set by
 * newInstance, is read in onCreateView, and then decides in onViewCreated whether to show the
 * pro-monitoring texts and link type. onViewCreated also resolves opuId from the view model's
 * product and DeviceManager. The subscribe button sends EVENT_SUBSCRIBE, and an OPEN_WEB_STORE
 * status arriving in onStatusChanged starts a browser intent built from opuId, the session's web
 * store token and linkType. onStatusChanged relies on onViewCreated having run first.
 */
package com.ralvovo.dragon.innovateCda.result

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import sdk.client.core.DeviceManager
import com.ralvovo.dragon.OGApplication
import com.ralvovo.dragon.R
import com.ralvovo.dragon.innovateCda.flow.CdaContract.Event
import com.ralvovo.dragon.innovateCda.flow.CdaContract.FlowState
import com.ralvovo.dragon.innovateCda.model.DeviceModel
import com.ralvovo.dragon.innovateCda.model.DeviceType
import com.ralvovo.dragon.innovateCda.view.CdaView
import com.ralvovo.dragon.innovateCda.view.ViewStatus
import com.ralvovo.model.ServicePlans
import com.ralvovo.utils.CmdUtils

class SubscribeFragment : BaseCdaFragment(), CdaView {

    companion object {
        /**
         * The plan code is kept in the arguments bundle, so it is read back in onCreateView even
         * when the fragment is recreated from its saved arguments.
         */
        fun newInstance(servicePlan: String): SubscribeFragment {
            val args = Bundle()
            args.putString("SERVICE_PLAN", servicePlan)
            val fragment = SubscribeFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override val state = FlowState.STATE_SUBSCRIBE
    private lateinit var opuId: String
    /**
     * Guards against opening the store twice. It is set by the first OPEN_WEB_STORE status and
     * cleared only by a subscribe click, so one click yields at most one store launch.
     */
    private var webStoreOpening = false
    private lateinit var servicePlanCode: String
    // link type passed to the web store URL
    private var linkType = 1

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Read here, before onViewCreated, because the plan check there depends on it. A missing
        // argument falls back to an empty code.
        servicePlanCode = arguments?.getString("SERVICE_PLAN") ?: ""
        return inflater.inflate(R.layout.inno_cda_state_subscribe_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val btnSubscribe = view.findViewById<Button>(R.id.subscribe_button)
        btnSubscribe.setOnClickListener {
            // Clearing the guard before sending the event lets this click open the store again
            // after an earlier launch.
            webStoreOpening = false
            viewModel.onEvent(Event.EVENT_SUBSCRIBE)
        }
        val nextButton = view.findViewById<Button>(R.id.layout_common_cda_next)
        nextButton.setBackgroundResource(R.drawable.inno_cda_dark_button)
        nextButton.setOnClickListener { viewModel.onNext(Bundle()) }
        val tvDetail = view.findViewById<TextView>(R.id.premium_detail_textview)
        tvDetail.movementMethod = ScrollingMovementMethod()

        // This is a substring match on the enum constant's name, so any plan code containing US11
        // takes this branch. For example, "US11" changes linkType from 1 to 31 and relabels both
        // buttons.
        if (servicePlanCode.contains(ServicePlans.ServicePlan.US11.name)){ // pro-monitoring plan
            view.findViewById<ImageView>(R.id.cda_result_mark_imageview).setImageResource(R.drawable.inno_cda_pro_monitoring)
            view.findViewById<TextView>(R.id.premium_textview).text = getString(R.string.inno_cda_title_fill_pro_monitoring)
            tvDetail.text = getString(R.string.inno_cda_fill_pro_monitoring_service_desc)
            btnSubscribe.text = getString(R.string.continue_str)
            nextButton.text = getString(R.string.later)
            linkType = 31
        }

        // Every branch assigns the lateinit opuId that onStatusChanged reads. OPU products use
        // their own id. For other types the id is looked up as a sensor (repeater models and
        // non-camera types) or as a device (other Wi-Fi cameras), and its name is used, falling
        // back to the first OPU's name and then to an empty string.
        when(viewModel.product.deviceType){
            DeviceType.OPU -> {
                opuId = viewModel.product.opuId
            }
            DeviceType.WIFI_IPCAM, DeviceType.WIFI_REPEATER_OPU_ONLY_IPCAM -> {
                opuId = if (viewModel.product.deviceModel == DeviceModel.WIFI_REPEATER)
                    DeviceManager.getInstance().getSensorInfo(viewModel.product.opuId)?.name ?: DeviceManager.getInstance().opuList.firstOrNull()?.name ?: ""
                else
                    DeviceManager.getInstance().getDevice(viewModel.product.opuId)?.name ?: DeviceManager.getInstance().opuList.firstOrNull()?.name ?: ""
            }
            else -> {
                opuId = DeviceManager.getInstance().getSensorInfo(viewModel.product.opuId)?.name ?: DeviceManager.getInstance().opuList.firstOrNull()?.name ?: ""
            }
        }
    }

    override fun onStatusChanged(viewStatus: ViewStatus) {
        when(viewStatus) {
            ViewStatus.OPEN_WEB_STORE -> {
                // Further OPEN_WEB_STORE statuses after a launch are ignored until the next
                // subscribe click resets the flag.
                if (webStoreOpening) return
                webStoreOpening = true
                try {
                    val config = OGApplication.getInstance().session
                    val webStoreToken = config.webStoreToken
                    val url = CmdUtils.getWebStoreSubscribeUrl(context!!, opuId, webStoreToken, linkType)
                    // Any failure while building the URL or starting the activity is printed and
                    // swallowed, for example when no app handles the view intent, and the guard
                    // flag stays set.
                    activity!!.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            else -> {}
        }
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }
}
