/*
 * Starts the CropImage activity on the given image URI, typed as JPEG, with circleCrop set to
 * "true" and both aspect extras set to 150dp converted to pixels.
 */
package com.melvonix.crop;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.melvonix.exchange.utils.Utils;

public class CropUtil {

    public static void cropPhoto(Activity act, Uri uri, boolean isCasual) {
        Intent intent;
        if(isCasual)
            intent = new Intent(act,CropImage.class);
        else
            intent = new Intent(act, CropImage.class);
        Bundle bundle = new Bundle();
        //设置参数在intent中
        bundle.putString("circleCrop", "true");
        bundle.putInt("aspectX", Utils.dipTopx(act,150));
        bundle.putInt("aspectY", Utils.dipTopx(act,150));
        intent.setDataAndType(uri, "image/jpeg");
        intent.putExtras(bundle);
        // The result comes back to act's onActivityResult under request code 3023, so the caller
        // must check that code.
        act.startActivityForResult(intent, 3023);
    }
}
