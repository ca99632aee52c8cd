package com.elvalia.lyrebirdlibrary;

import makeup.face.beautycamera.photoeditor.R;

public class LibUtility {

    // One thumbnail per filter of EffectFragment (0 = none .. 32): a square of skin colour as that filter turns it
    public static int[] filterResThumb = {
            R.drawable.filter_thumb_0, R.drawable.filter_thumb_1, R.drawable.filter_thumb_2, R.drawable.filter_thumb_3,
            R.drawable.filter_thumb_4, R.drawable.filter_thumb_5, R.drawable.filter_thumb_6, R.drawable.filter_thumb_7,
            R.drawable.filter_thumb_8, R.drawable.filter_thumb_9, R.drawable.filter_thumb_10, R.drawable.filter_thumb_11,
            R.drawable.filter_thumb_12, R.drawable.filter_thumb_13, R.drawable.filter_thumb_14, R.drawable.filter_thumb_15,
            R.drawable.filter_thumb_16, R.drawable.filter_thumb_17, R.drawable.filter_thumb_18, R.drawable.filter_thumb_19,
            R.drawable.filter_thumb_20, R.drawable.filter_thumb_21, R.drawable.filter_thumb_22, R.drawable.filter_thumb_23,
            R.drawable.filter_thumb_24, R.drawable.filter_thumb_25, R.drawable.filter_thumb_26, R.drawable.filter_thumb_27,
            R.drawable.filter_thumb_28, R.drawable.filter_thumb_29, R.drawable.filter_thumb_30, R.drawable.filter_thumb_31,
            R.drawable.filter_thumb_32
    };
}
