package com.elvalia.lyrebirdlibrary;

import makeup.face.beautycamera.photoeditor.R;

public class LibUtility {

    // One thumbnail per filter of EffectFragment (0 = none .. 32); all the same blank placeholder
    public static int[] filterResThumb = {
            R.drawable.filter_thumb, R.drawable.filter_thumb, R.drawable.filter_thumb, R.drawable.filter_thumb,
            R.drawable.filter_thumb, R.drawable.filter_thumb, R.drawable.filter_thumb, R.drawable.filter_thumb,
            R.drawable.filter_thumb, R.drawable.filter_thumb, R.drawable.filter_thumb, R.drawable.filter_thumb,
            R.drawable.filter_thumb, R.drawable.filter_thumb, R.drawable.filter_thumb, R.drawable.filter_thumb,
            R.drawable.filter_thumb, R.drawable.filter_thumb, R.drawable.filter_thumb, R.drawable.filter_thumb,
            R.drawable.filter_thumb, R.drawable.filter_thumb, R.drawable.filter_thumb, R.drawable.filter_thumb,
            R.drawable.filter_thumb, R.drawable.filter_thumb, R.drawable.filter_thumb, R.drawable.filter_thumb,
            R.drawable.filter_thumb, R.drawable.filter_thumb, R.drawable.filter_thumb, R.drawable.filter_thumb,
            R.drawable.filter_thumb
    };
}
