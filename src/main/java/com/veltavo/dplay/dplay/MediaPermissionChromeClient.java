/*
 * Answers every web permission request by granting the protected media identifier resource,
 * without prompting the user.
 */
package com.veltavo.dplay.dplay;

import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

class MediaPermissionChromeClient extends WebChromeClient {

    private String[] permissions = {
            "android.webkit.resource.PROTECTED_MEDIA_ID"
    };

    @Override
    public void onPermissionRequest( PermissionRequest request ) {
        request.grant(permissions);
    }
}
