package com.ralvovo.dragon.innovateCda.model

import com.ralvovo.dragon.R

/** Z-Wave makers offered in the brand list. */
enum class BrandType(val title: Int) { PHILIO(R.string.inno_cda_brand_philio), OTHER(R.string.inno_cda_brand_other) }
