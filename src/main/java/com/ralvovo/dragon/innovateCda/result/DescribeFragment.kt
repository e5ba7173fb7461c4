/*
 * Shows one explanatory screen built from a CdaDescribeSetting passed in the fragment arguments.
 * newInstance stores the setting under a fixed key. onCreateView reads it back and picks a layout
 * builder by describeType. Each builder inflates its own layout and fills title, image, texts or
 * device groups from the setting's resource ids. The shared setTextOrHide helper treats a resource
 * id of 0 as absent, so optional texts disappear but keep their space. toSpanned renders the Wi-Fi
 * step strings as HTML.
 */
package com.ralvovo.dragon.innovateCda.result

import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.Spanned
import android.text.method.ScrollingMovementMethod
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralvovo.dragon.R
import com.ralvovo.dragon.innovateCda.model.CdaDescribeSetting
import com.ralvovo.dragon.innovateCda.model.CdaDevice
import com.ralvovo.dragon.innovateCda.model.CdaMessages
import com.ralvovo.dragon.innovateCda.view.CdaDescribeGroupRecyclerAdapter
import com.ralvovo.dragon.innovateCda.view.CdaDescribeGroupRecyclerAdapter.DeviceGroupModel

class DescribeFragment : Fragment() {
    /**
     * Assigned at the start of onCreateView and read by every builder, so no builder may run
     * before that assignment.
     */
    private lateinit var describeSetting: CdaDescribeSetting

    companion object {
        /**
         * The setting travels as a Parcelable in the arguments Bundle, so the fragment system
         * restores it when it recreates the fragment, which a constructor parameter would not
         * survive.
         */
        fun newInstance(describeSetting: CdaDescribeSetting): DescribeFragment {
            val bundle = Bundle().apply {
                putParcelable("EXTRA_DESCRIPTION_SETTING", describeSetting)
            }
            return DescribeFragment().apply { arguments = bundle }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Requires the arguments to hold the setting under the key written by newInstance; a
        // fragment created any other way fails here with a NullPointerException from the !!
        // operator.
        describeSetting = arguments?.getParcelable<CdaDescribeSetting>("EXTRA_DESCRIPTION_SETTING")!!
        // Used as an expression, the when must cover every DescribeType, so a new type needs a
        // branch here; all four NORMAL variants get the same layout.
        val view = when (describeSetting.describeType) {
            CdaMessages.DescribeType.NORMAL,
            CdaMessages.DescribeType.NORMAL_BEFORE_CHECK_OPU_SHOW_DEVICE,
            CdaMessages.DescribeType.NORMAL_AS_OPU,
            CdaMessages.DescribeType.NORMAL_UNDER_OPU -> inflateNormalView(inflater, container)
            CdaMessages.DescribeType.WIFI_SETUP -> inflateWifiSetupView(inflater, container)
            CdaMessages.DescribeType.DEVICE -> inflateDeviceView(inflater, container)
            CdaMessages.DescribeType.OPU_SHOW_DEVICE -> inflateDeviceItemView(inflater, container)
        }
        return view
    }

    private fun inflateNormalView(inflater: LayoutInflater, container: ViewGroup?): View {
        val view = inflater.inflate(R.layout.inno_cda_describe_normal_view, container, false)

        // title
        val textTitle = view.findViewById<TextView>(R.id.text_title)
        textTitle.setTextOrHide(describeSetting.titleRes)

        // image
        val imgCda = view.findViewById<ImageView>(R.id.img_cda)
        imgCda.setImageResource(describeSetting.imageRes)

        // description
        val textDescription = view.findViewById<TextView>(R.id.text_description)
        // ScrollingMovementMethod lets a long description scroll inside the TextView itself
        // instead of being cut off at the view's bounds.
        textDescription.movementMethod = ScrollingMovementMethod.getInstance()
        textDescription.setTextOrHide(describeSetting.descriptionRes)

        // note
        val textNote = view.findViewById<TextView>(R.id.text_note)
        textNote.setTextOrHide(describeSetting.noteRes)
        return view
    }

    private fun inflateDeviceItemView(inflater: LayoutInflater, container: ViewGroup?): View {
        val view = inflater.inflate(R.layout.inno_cda_device_item_view, container, false)
        // Title
        val textTitle = view.findViewById<TextView>(R.id.text_title)
        // Unlike the other builders, this title is set directly with getString and not through
        // setTextOrHide, so titleRes must be a real string resource for this type.
        textTitle.text = getString(describeSetting.titleRes)

        // recycler view
        val recyclerView = view.findViewById<RecyclerView>(R.id.recycler_device)
        // Holds zero, one or two groups, always with the first before the second; null groups are
        // skipped, so the adapter never receives null entries.
        val list = mutableListOf<DeviceGroupModel>()
        describeSetting.firstDeviceGroup?.let { list.add(it) }
        describeSetting.secondDeviceGroup?.let { list.add(it) }
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = CdaDescribeGroupRecyclerAdapter(context, list)

        // The device image and model name sit inside this nested item layout, so they are looked
        // up from that sub-view and not from the root.
        val layoutDeviceName = view.findViewById<View>(R.id.layout_device_item)

        val imgDevice = layoutDeviceName.findViewById<ImageView>(R.id.img_device)
        imgDevice.setImageResource(describeSetting.imageRes)

        val textModelName = layoutDeviceName.findViewById<TextView>(R.id.text_device_name)
        textModelName.setTextOrHide(describeSetting.modelNameRes)

        // getDimension already returns a pixel value scaled for the screen density, so it is
        // applied with COMPLEX_UNIT_PX to avoid scaling it a second time.
        val textSize = resources.getDimension(R.dimen.inno_cda_description_opu_text_size)
        textModelName.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        return view
    }

    private fun inflateWifiSetupView(inflater: LayoutInflater, container: ViewGroup?): View {
        // Each step string is formatted with its step label and this color string, then parsed by
        // toSpanned so the HTML in the resource takes effect.
        val fontColor = getString(R.string.inno_cda_html_font_color)
        val view = inflater.inflate(R.layout.inno_cda_describe_wifi_setup_view, container, false)
        // When isMifi is true, the screen shows three numbered steps, the note and images 1 to 3,
        // each in its matching slot.
        if (describeSetting.isMifi) {
            val text1 = view.findViewById<TextView>(R.id.text_1th)
            text1.text = toSpanned(String.format(getString(R.string.inno_cda_wifi_setup_select_mifi), "1.", fontColor))
            val text2 = view.findViewById<TextView>(R.id.text_2th)
            text2.text = toSpanned(String.format(getString(R.string.inno_cda_wifi_setup_select_wifi), "2.", fontColor))
            val text3 = view.findViewById<TextView>(R.id.text_3th)
            text3.text = toSpanned(String.format(getString(R.string.inno_cda_wifi_setup_enter_password), "3.", fontColor))
            val textNote = view.findViewById<TextView>(R.id.text_note)
            textNote.text = getString(R.string.inno_cda_wifi_setup_note)

            val image1 = view.findViewById<ImageView>(R.id.image_1th)
            image1.setImageResource(R.drawable.inno_cda_qsg_all_wifisteup1)
            val image2 = view.findViewById<ImageView>(R.id.image_2th)
            image2.setImageResource(R.drawable.inno_cda_qsg_all_wifisteup2)
            val image3 = view.findViewById<ImageView>(R.id.image_3th)
            image3.setImageResource(R.drawable.inno_cda_qsg_all_wifisteup3)
        } else {
            // Without the MiFi step, the two remaining steps are renumbered "1." and "2.", and
            // images 2 and 3 move up into slots one and two. The third slot and the note use GONE,
            // so no empty space is left.
            val text1 = view.findViewById<TextView>(R.id.text_1th)
            text1.text = toSpanned(String.format(getString(R.string.inno_cda_wifi_setup_select_wifi), "1.", fontColor))
            val text2 = view.findViewById<TextView>(R.id.text_2th)
            text2.text = toSpanned(String.format(getString(R.string.inno_cda_wifi_setup_enter_password), "2.", fontColor))
            val text3 = view.findViewById<TextView>(R.id.text_3th)
            text3.visibility = View.GONE
            val textNote = view.findViewById<TextView>(R.id.text_note)
            textNote.visibility = View.GONE

            val image1 = view.findViewById<ImageView>(R.id.image_1th)
            image1.setImageResource(R.drawable.inno_cda_qsg_all_wifisteup2)
            val image2 = view.findViewById<ImageView>(R.id.image_2th)
            image2.setImageResource(R.drawable.inno_cda_qsg_all_wifisteup3)
            val image3 = view.findViewById<ImageView>(R.id.image_3th)
            image3.visibility = View.GONE
        }
        return view
    }

    private fun inflateDeviceView(inflater: LayoutInflater, container: ViewGroup?): View {
        val view = inflater.inflate(R.layout.inno_cda_describe_device_view, container, false)

        // title
        val textTitle = view.findViewById<TextView>(R.id.text_title)
        textTitle.setTextOrHide(describeSetting.titleRes)

        val imgCda = view.findViewById<ImageView>(R.id.img_cda)
        imgCda.setImageResource(describeSetting.imageRes)

        // description
        val textDescription = view.findViewById<TextView>(R.id.text_description)
        textDescription.setTextOrHide(describeSetting.descriptionRes)

        // model name
        val textModelName = view.findViewById<TextView>(R.id.text_model_name)
        textModelName.setTextOrHide(describeSetting.modelNameRes)

        // note
        if (describeSetting.deviceMode == CdaDevice.DeviceMode.VIRTUAL) {
            val textNote = view.findViewById<TextView>(R.id.text_note)
            textNote.setTextOrHide(describeSetting.noteRes)
        }
        return view
    }

    /**
     * An id of 0 means no resource was given. INVISIBLE rather than GONE keeps the view's space,
     * so the surrounding layout does not shift. A non-zero id also resets visibility to VISIBLE.
     */
    private fun TextView.setTextOrHide(id: Int) {
        if (id == 0) {
            this.visibility = View.INVISIBLE
        } else {
            this.visibility = View.VISIBLE
            this.text = getString(id)
        }
    }

    private fun toSpanned(text: String): Spanned {
        // The single-argument Html.fromHtml is deprecated from API 24 (N), so newer devices use
        // the flags overload with FROM_HTML_MODE_LEGACY, which keeps the older block spacing.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY)
        } else {
            Html.fromHtml(text)
        }
    }
}
